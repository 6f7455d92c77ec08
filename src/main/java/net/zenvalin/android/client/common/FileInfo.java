/*
 * Holds one entry's read-only and hidden flags, timestamp, level, name, path, hash and status.
 * serialize turns them into an eight-line text record and deserialize reads that record back by
 * line position. The static describe and parseEntry pair handle a shorter record: a type letter
 * and a number joined by a semicolon. describe builds it from a Subtask, and parseEntry reads it
 * into an ItemInfo.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.store.FileType;
import net.zenvalin.store.ResponseParser;
import net.zenvalin.store.Subtask;

public class FileInfo
{
	ResponseParser metadata = new ResponseParser ();
	boolean readOnly = false;
	boolean hidden = false;
	long timestamp = 0;
	int level = 0;
	String name = "";
	String path = "";
	String hash = "";
	/**
	 * Stays null until setStatus is called; serialize then writes MsgType.NonFormalMsg's code in
	 * its place.
	 */
	MsgType status = null;

	public FileInfo ()
	{
		super();
	}

	public ResultCode processInput (String line, boolean last)
	{
		ResultCode codeval = ResultCode.MRET_ERR_NOT_SUPPORT;
		return codeval;
	}

	public static String describe (Subtask entry)
	{
		String scase = "";

		// A null entry yields an empty string. Otherwise a directory gives "d;" and anything else
		// "f;", followed by getDeadline; for example, a directory with deadline 42 gives "d;42".
		if (null == entry)
		{
			scase = "";
		}
		else
		{
			if (FileType.TYPE_DIR == entry.getState())
			{
				scase = "d";
			}
			else
			{
				scase = "f";
			}
			scase += ";";
			scase += entry.getDeadline();
		}
		return scase;

	}

	public static void parseEntry (String line, ItemInfo info)
	{
		if (null != info)
		{
			if (null != line)
			{
				String[] sary = line.split(";");
				if (null != sary)
				{
					if (0 < sary.length)
					{
						// Any first field other than "d" in either case marks a file. An empty
						// line splits into one empty field, so it also becomes a file.
						if (0 == "d".compareToIgnoreCase(sary[0]))
						{
							info.owner = FileType.TYPE_DIR;
						}
						else
						{
							info.owner = FileType.TYPE_FILE;
						}
					}
					if (1 < sary.length)
					{
						try
						{
							// A missing or non-numeric second field leaves size unchanged; for
							// example, "d;abc" sets only owner.
							info.size = Long.parseLong(sary[1]);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
	}

	public final String serialize ()
	{
		StringBuffer sbuf = new StringBuffer ();
		// The line order here must match the indexes read in deserialize. A name, path or hash
		// containing a newline would push every later field onto the wrong line.
		sbuf
			.append ((readOnly?"y":"n")).append ('\n')
			.append ((hidden?"y":"n")).append ('\n')
			.append (String.valueOf (timestamp)).append('\n')
			.append (String.valueOf (level)).append('\n')
			.append (name).append('\n')
			.append (path).append('\n')
			.append (hash).append('\n')
			.append (String.valueOf ((null != status)?(status.code):(MsgType.NonFormalMsg.code)))
		;
		return sbuf.toString ();
	}

	public final ResultCode deserialize (String val)
	{
		ResultCode code = ResultCode.MRET_SUCCESS;
		if (null != val)
		{
			String[] sary = val.split ("\n");
			// Only the two flags are reset. Every other field keeps its old value when its line is
			// missing or fails to parse.
			readOnly = false;
			hidden = false;
			if (null != sary)
			{
				if (0 < sary.length)
				{
					readOnly = (0 == sary[0].compareToIgnoreCase ("y"));
				}
				if (1 < sary.length)
				{
					hidden = (0 == sary[1].compareToIgnoreCase ("y"));
				}
				if (2 < sary.length)
				{
					try
					{
						timestamp = Long.parseLong (sary[2]);
					}
					catch (Exception e)
					{
					}
				}
				if (3 < sary.length)
				{
					try
					{
						level = Integer.parseInt (sary[3]);
					}
					catch (Exception e)
					{
					}
				}
				if (4 < sary.length)
				{
					name = TextUtil.nonNullOrDefault (sary[4], "", true);
				}
				if (5 < sary.length)
				{
					path = TextUtil.nonNullOrDefault (sary[5], "", true);
				}
				if (6 < sary.length)
				{
					hash = TextUtil.nonNullOrDefault (sary[6], "", true);
				}
				if (7 < sary.length)
				{
					try
					{
						status = MsgType.fromCode (Integer.parseInt (sary[7]));
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		// Always reports success, even when nothing parsed; a null val changes no field.
		return code;
	}

	public boolean isDirty ()
	{
		boolean val = false;
		return val;
	}


	public void setLevel (int val)
	{
		level = val;
	}

	public boolean isHidden ()
	{
		return this.hidden;
	}


	public void setPath (String val)
	{
		this.path = TextUtil.nonNullOrDefault (val, "", false);
	}

	public void setReadOnly (boolean val)
	{
		this.readOnly = val;
	}

	public void setTimestamp (long val)
	{
		this.timestamp = val;
	}

	public void setHidden (boolean val)
	{
		this.hidden = val;
	}

	public boolean isReadOnly ()
	{
		return this.readOnly;
	}

	public void setName (String val)
	{
		this.name = TextUtil.nonNullOrDefault (val, "", false);
	}

	public void setHash (String val)
	{
		this.hash = TextUtil.nonNullOrDefault (val, "", false);
	}

	public int getLevel ()
	{
		return this.level;
	}

	protected void setStatus (MsgType val)
	{
		this.status = val;
	}

}
