package net.zenvalin.android.clnt.command;

import app.archive.ResultCode;
import net.zenvalin.response.NameFilter;

/** receives notification of the current response */
public interface ResultListener
{
	/**
	 * Handle the response and notify whoever is listening
	 * @param filter response
	 * @return ResultCode
	 */
	ResultCode onResult( NameFilter filter );
}
