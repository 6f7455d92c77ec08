package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;
import net.zenvalin.store.ResultHolder;

/**
 * Builds its message from result.result and shows it as a notification and as a dialog that cannot
 * be cancelled.
 */
class ResultDialog implements Runnable
{
	final SendFileWork owner;
	private final ResultHolder result;

	ResultDialog( SendFileWork owner, ResultHolder result )
	{
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run()
	{
		if( owner.getHost().getContext() != null )
		{
			// Only result.result feeds the message; both other arguments are null.
			String msg = owner.buildErrorMessage( result.result, null, null );

			owner.showNotification( owner.getHost().getContext(), owner.getHost().getContext(),
					owner.getHost().getContext().getResources().getString( R.string.notify ), msg );

			AlertDialog.Builder dialog = new AlertDialog.Builder( owner.getHost().getContext() )
				.setTitle( R.string.notify )
				.setMessage( msg )
				.setCancelable( false );

			dialog.setPositiveButton( R.string.ok, null );

			dialog.show();
		}

	}
}
