package net.zenvalin.android.clnt.command;

import app.archive.ResultCode;
import net.zenvalin.response.NameFilter;

/**
 * Base for tasks whose run() executes on the thread that calls execute().
 */
public abstract class BaseRequest
{
	/** object that will receive notification of success or retry command */
	protected ResultListener listener = null;
	/** the response to the request */
	protected NameFilter response = null;
	/** state variable */
	protected boolean running = false;

	/**
	 * Handle the response to the request
	 * @param filter response
	 * @return ResultCode
	 */
	protected ResultCode handleResponse( NameFilter filter )
	{
		// Stored before the listener runs, so getResponse() already returns it inside the
		// callback.
		response = filter;
		//do we have a way of reporting result
		ResultCode result;
		if ( listener != null )
		{
			result = listener.onResult( filter );
		}
		else
		{
			// Without a listener every response counts as success.
			result = ResultCode.MRET_SUCCESS;
		}
		return result;
	}

	/**
	 * @param listener - object that will receive notification of success or retry command
	 */
	public void setListener( ResultListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Same as setListener.
	 * @param listener - object that will receive notification of success or retry command
	 */
	public void setResultListener( ResultListener listener )
	{
		setListener( listener );
	}

	/**
	 * Same as setListener.
	 * @param listener - object that will receive notification of success or retry command
	 */
	public void setCallback( ResultListener listener )
	{
		setListener( listener );
	}

	/** Do whatever is needed to make it run */
	protected abstract void run();

	/**
	 * @return the recently received response or null if none
	 */
	public NameFilter getResponse()
	{
		return response;
	}

	/**
	 * @return the recently received response or null if none (same as getResponse)
	 */
	public NameFilter getResult()
	{
		return getResponse();
	}

	/**
	 * @return the recently received response or null if none (same as getResponse)
	 */
	public NameFilter getReply()
	{
		return getResponse();
	}

	/**
	 * @return true if this thread is running
	 */
	public boolean isRunning()
	{
		synchronized( this )
		{
			return running;
		}
	}

	/**
	 * Perform the task required in the thread
	 */
	public void execute()
	{
		//transfer to run method
		synchronized( this )
		{
			// running is read and written under this object's monitor, the same one isRunning
			// uses.
			running = true;
		}

		// Runs on the calling thread; execute() returns only when run() does.
		run();

		synchronized( this )
		{
			running = false;
		}
	}

	/** Runs the task on the calling thread (same as execute). */
	public void send()
	{
		execute();
	}

	/** Runs the task on the calling thread (same as execute). */
	public void sendRequest()
	{
		execute();
	}

}
