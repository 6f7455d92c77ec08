/*
 * Checked exception carrying the session it concerns.
 */
package app.net;

public class ConnectionException extends Exception
{

    final Session connection;

    public ConnectionException(Session c)
    {
        super();

        connection = c;
    }
}
