/*
 * Maps each protocol command to its wire text and back. Each constant carries the lowercase word
 * passed to its constructor, which getText returns and fromText looks up; ResponseParser turns a
 * response's first line into a Command through fromText. UNKNOWN, with empty text, is the fallback
 * for anything that doesn't match.
 */
package net.zenvalin.store;

public enum Command {
	UNKNOWN( "" ),
	LOGIN( "login" ),
	LSDIR( "lsdir" ),
	PUT( "put" ),
	GET( "get" ),
	RM( "rm" ),
	MV( "mv" ),
	CP( "cp" ),
	GETJOB( "getjob" ),
	GETENCKEY( "getenckey" ),
	GETCROSSENCKEY( "getcrossenckey" ),
	LOGINCHK( "loginchk" ),
	GETUPID( "getupid" ),
	GETDEVLIST( "getdevlist" ),
	CANCELJOB( "canceljob" ),
	ADDFRIEND( "addfriend" ),
	RMFRIEND( "rmfriend" ),
	LSFRIEND( "lsfriend" ),
	LSSHFRIEND( "lsshfriend" ),
	SETSHARE( "setshare" ),
	RMSHARE( "rmshare" ),
	LSSHARE( "lsshare" ),
	CHKUSER( "chkuser" ),
	GETALTNAME( "getaltname" ),
	SETCROSSENCKEY( "setcrossenckey" ),
	GETTHUMBNAIL( "getthumbnail" ),
	INCFREEDATA( "incfreedata" ),
	DECFREEDATA( "decfreedata" ),
	GETUSERINFO( "getuserinfo" ),
	SEARCHUSER( "searchuser" ),
	GETDIRFILECNT( "getdirfilecnt" ),
	RENAME( "rename" ),
	MKDIR( "mkdir" ),
	MKFILE( "mkfile" ),
	GETINFO( "getinfo" ),
	OPENCONN( "openconn" ),
	CLOSECONN( "closeconn" ),
	CHKCONN( "chkconn" ),
	CHKFREEDATA( "chkfreedata" ),
	MODPASSWD( "modpasswd" ),
	ADDUSER( "adduser" ),
	MODUSER( "moduser" ),
	MODDEVINFO( "moddevinfo" ),
	SEARCHFILE( "searchfile" ),
	RMDIR( "rmdir" ),
	GETBROKER( "getbroker" ),
	CHKALIVE( "chkalive" ),
	REQPW( "reqpw" ),
	BUYPEANUT( "buypeanut" ),
	SETAPPLOCK( "setapplock" ),
	WAITSEND( "waitsend" ),
	RECEIVE( "receive" ),
	SETPUSH( "setpush" ),
	PUSHMSG( "pushmsg" ),
	LOGDEVOFF( "logdevoff" ),
	RELAYMSG( "relaymsg" ),
	GETMSGLIST( "getmsglist" ),
	GETMSG( "getmsg" ),
	SETSEND( "setsend" ),
	GETSENDRESULT( "getsendresult" ),
	GETSENDCANCEL( "getsendcancel" ),
	CANCELSEND( "cancelsend" ),
	GETSEED( "getseed" ),
	SHUTDOWN( "shutdown" ),
	/**
	 * Device authentication */
	DEVAUTH( "devauth" ),
	DEVCANCELJOB( "devcanceljob" ),
	DEVMULTIPUTEGIN( "devmultiputbegin" ),
	DEVMULTIPUTEND( "devmultiputend" ),
	DEVPUT( "devput" ),
	DELUSER( "deluser" ),
	
	PUTUSERPIC( "putuserpic" ),
	SENDMAIL( "sendmail" );

	Command( String header ) {
		this.text = header;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose text equals header
	 * exactly, so case must match: "get" gives GET, while "GET", null or "foo" give UNKNOWN.
	 */
	public static Command fromText( String header ) {
		Command ret = UNKNOWN;
		if( null != header ) {
			Command[] all = values();
			int count = all.length;
			for( int ii = 0; ii < count; ii++ ) {
				Command cmd = all[ii];
				if( cmd.text.equals( header ) && cmd.text.compareToIgnoreCase( header ) == 0 ) {
					ret = cmd;
					break;
				}
			}
		}
		return ret;
	}

	public String getText() {
		return text;
	}


	/**
	 * Set once by the constructor and compared by fromText.
	 */
	private String text;

}
