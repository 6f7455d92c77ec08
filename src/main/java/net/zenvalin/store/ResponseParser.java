/*
 * Splits a text response into a header line and name/value pairs. parse fills the header, the
 * Command derived from it and the pair list, which getHeader, getCommand and getPair then read.
 * Each parse clears the pairs first.
 */
package net.zenvalin.store;

import java.util.ArrayList;

/**
 * Parses a response into its header command and name/value pairs.
 * */
public class ResponseParser {
	
	ArrayList pairs = new ArrayList();
	Command command = Command.UNKNOWN;
	String header = "";

	public ResponseParser() {
		this.command = Command.UNKNOWN;
	}

	public String getHeader() {
		return header;
	}

	public NameValuePair getPair( int pos ) {
		if( pos < 0 || pos >= pairs.size() )
			return null;
		return (NameValuePair)pairs.get( pos );
	}
	
	@SuppressWarnings("unchecked")
	public boolean parse( String response ) {

		// The first newline ends the header. Each tab moves the text so far into the key, so only
		// the text after the last tab is kept as the value, and a line with no tab becomes (line,
		// ""). A backslash makes the next character literal. Example: "get\nname\tfoo\nflag" gives
		// header "get", command GET and pairs (name, foo) and (flag, "").
		boolean verdict = false;
		boolean escape = false;
		boolean has_key = false;

		StringBuffer token = new StringBuffer();
		StringBuffer market = new StringBuffer();

		pairs.clear();
		if( null != response ) {
			boolean started = false;
			for( int ii = 0; ii < response.length(); ii++ ) {
				char mark = response.charAt(ii);
				if( escape ) {
					token.append( mark );
					escape = false;
					continue;
				}

				escape = '\\' == mark;
				if( escape ) {
					continue;
				}

				if( '\n' == mark ) {
					if( !started ) {
						header = token.toString();
						command = Command.fromText( header );

						token.delete( 0, token.length() );
						market.delete( 0, market.length() );
						
						started = true;
					}
					else if( 0 == market.length() && 0 == token.length() ) {
						// An empty line adds ("", ""). Two newlines in a row add one ("\n", "\n")
						// pair and consume both. A newline that is the last character adds
						// nothing.
						if( ii + 1 >= response.length() )
							break;
						if( '\n' == response.charAt(ii + 1) ) {
							NameValuePair pair = new NameValuePair( "\n", "\n" );
							pairs.add( pair );
							ii++;
						}
						else {
							NameValuePair pair = new NameValuePair( "", "" );
							pairs.add( pair );
						}
					}
					else {
						NameValuePair pair = has_key ? new NameValuePair( market.toString(), token.toString() )
								                     : new NameValuePair( token.toString(), "" );
						pairs.add( pair );
						market.delete( 0, market.length() );
						token.delete( 0, token.length() );
					}
					has_key = false;
				}
				else
				if( '\t' == mark ) {
					market.delete( 0, market.length() );
					market.append( token );
					token.delete( 0, token.length() );
					has_key = true;
				}
				else
					token.append( mark );
			}

			// Text after the last newline still forms a pair. With no newline at all, the whole
			// text is one pair and the header and command keep their earlier values.
			if( market.length() > 0 || token.length() > 0 ) {
				NameValuePair pair = has_key ? new NameValuePair( market.toString(), token.toString() )
					                         : new NameValuePair( token.toString(), "" );	
				pairs.add( pair );
			}
			verdict = true;
		}
		
		return verdict;
	}
	
	public Command getCommand() {
		return command;
	}

}
