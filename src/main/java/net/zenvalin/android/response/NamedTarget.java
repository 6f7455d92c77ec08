/*
 * Pairs a name with a file entry response. Only the entry can be read back; the name is set
 * through the constructor and has no getter.
 */
package net.zenvalin.android.response;

import java.io.Serializable;

import net.zenvalin.response.FileEntryResponse;

public class NamedTarget implements Serializable
{
	private FileEntryResponse target=null;
	private String name="";
	
	public NamedTarget(String name, FileEntryResponse target)
	{
		setName(name);
		setTarget(target);
	}
	
	public FileEntryResponse getTarget()
	{
		return target;
	}
		
	void setName(String name)
	{
		this.name=name;
	}
	
	void setTarget(FileEntryResponse target)
	{
		this.target=target;
	}
}
