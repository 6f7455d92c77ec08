package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.content.Context;

import net.zenvalin.android.clnt.R;
import net.zenvalin.store.ResultHolder;

/**
 * Reads the host context once and uses that value for the message, notification and dialog.
 */
class ResultContextDialog implements Runnable
{
	final SendFileWork owner;
	private final ResultHolder result;

	ResultContextDialog( SendFileWork owner, ResultHolder result )
	{
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run()
	{
		Context context = owner.getHost().getContext();
		if( context != null )
		{
			String msg = owner.buildErrorMessage( result.result, null, null );

			owner.showNotification( context, context,
					context.getResources().getString( R.string.notify ), msg );

			// Cannot be cancelled; only the OK button below closes it.
			AlertDialog.Builder dialog = new AlertDialog.Builder( context )
				.setTitle( R.string.notify )
				.setMessage( msg )
				.setCancelable( false );

			dialog.setPositiveButton( R.string.ok, null );
			dialog.show();
		}
	}
}
