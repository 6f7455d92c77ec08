/*
 * Builds a "reqpw" request carrying a control-escaped user name and password. openConnection
 * acquires the caller's TransferChannel and releaseConnection releases it again.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.http.TransferChannel;

public class PasswordRequest extends CommandTask 
{
	private TransferChannel session = null;
	private String userName = null;
	private String password = null;
	
	public PasswordRequest(TransferChannel connection, String user, String pw)
	{
		session = connection;
		userName = user;
		password = pw;
	}
	
	@Override
	public String buildRequest()
	{
		// A null or empty name or password is replaced by a tab line, so the request always has
		// three lines.
		StringBuffer strBuilder = new StringBuffer();
		strBuilder.append("reqpw");
		if (userName != null && !userName.isEmpty())
		{
			strBuilder.append("\n").append(TextUtil.escapeControlChars(userName));
		}
		else
		{
			strBuilder.append("\n\t");
		}
		
		if (password != null && !password.isEmpty())
		{
			strBuilder.append("\n").append(TextUtil.escapeControlChars(password));
		}
		else
		{
			strBuilder.append("\n\t");
		}
			
		return strBuilder.toString();
	}
	
	@Override
	protected void releaseConnection(TransferChannel connection)
	{
		if (connection != null)
		{
			// Releasing the stored session also clears it, so a later openConnection returns null;
			// any other channel is only released.
			if (session == connection)
			{
				session.release();
				session = null;
			}
			else
			{
				connection.release();
			}
		}
	}
	
	@Override
	protected TransferChannel openConnection()
	{
		if (session != null)
		{
			session.acquire();
		}
		
		return session;
	}

	@Override
	protected BaseResponse createResponse() 
	{
		return new ValueResponse();
	}
}
