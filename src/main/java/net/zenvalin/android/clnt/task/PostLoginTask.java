package net.zenvalin.android.clnt.task;

import android.content.Context;
import android.os.AsyncTask;

import net.zenvalin.android.clnt.command.ClientInfoTask;

/**
 * Runs after a successful login, off the UI thread: hands the new login (account, keys, broker
 * address and sharing settings) to the file server service through ClientInfoTask.
 */
public class PostLoginTask extends AsyncTask<Void, Void, Void>
{
	private final Context context;

	public PostLoginTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		new ClientInfoTask(context, false).execute();
		return null;
	}
}
