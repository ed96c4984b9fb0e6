/*
 * Pairs a name with a long location; both are set once by the constructor.
 */
package edu.cyneren.bcb.gdc.download;

public class FileIndex
{
	private String _name = "";
	private long _loc = -1;

	public FileIndex(String name, long loc)
	{
		_name = name;
		_loc = loc;
	}

	public long getLoc()
	{
		return _loc;
	}

	public String getName()
	{
		return _name;
	}
}
