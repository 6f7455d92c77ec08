package net.zenvalin.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResponseParserTest {

	@Test
	public void commandLineThenNameValuePairs() {
		ResponseParser parser = new ResponseParser();
		assertTrue( parser.parse( "login\nuser\tbob\nflag" ) );
		assertEquals( Command.LOGIN, parser.getCommand() );
		assertEquals( "bob", parser.getPair( 0 ).getValue() );
		assertEquals( "user", parser.getPair( 0 ).getName() );
		assertEquals( "flag", parser.getPair( 1 ).getName() );
		assertEquals( "", parser.getPair( 1 ).getValue() );
		assertNull( parser.getPair( 2 ) );
	}

	@Test
	public void escapedTabStaysInsideTheValue() {
		ResponseParser parser = new ResponseParser();
		assertTrue( parser.parse( "get\npath\ta\\\tb" ) );
		assertEquals( Command.GET, parser.getCommand() );
		assertEquals( "path", parser.getPair( 0 ).getName() );
		assertEquals( "a\tb", parser.getPair( 0 ).getValue() );
	}

	@Test
	public void nullAndUnknownHeaders() {
		ResponseParser parser = new ResponseParser();
		assertFalse( parser.parse( null ) );
		assertTrue( parser.parse( "nosuchcommand\nx\ty" ) );
		assertEquals( Command.UNKNOWN, parser.getCommand() );
	}
}
