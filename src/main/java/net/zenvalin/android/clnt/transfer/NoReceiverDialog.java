package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * Notifies that no receiver was found. The notification uses the application context; the dialog
 * uses the host context directly.
 */
class NoReceiverDialog implements Runnable
{
	final SendFileWork owner;

	NoReceiverDialog( SendFileWork owner )
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		if( owner.getHost().getContext() != null )
		{
			String msg = owner.getHost().getContext().getResources().getString( R.string.sendfilefail_noreceiver_msg_f );

			owner.showNotification( owner.getHost().getContext().getApplicationContext(), owner.getHost().getContext(),
					owner.getHost().getContext().getResources().getString( R.string.notify ), msg );

			AlertDialog.Builder dialog = new AlertDialog.Builder( owner.getHost().getContext() )
				.setTitle( R.string.notify )
				.setMessage( msg )
				.setCancelable( false );

			// The dialog cannot be cancelled, so the OK button is required to close it.
			dialog.setPositiveButton( R.string.ok, null );

			dialog.show();
		}

	}
}
