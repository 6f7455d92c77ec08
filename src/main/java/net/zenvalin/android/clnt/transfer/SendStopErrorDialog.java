package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * Formats the stop message with owner.srcDir. Uses it for both the notification and a dialog that
 * cannot be cancelled.
 */
class SendStopErrorDialog implements Runnable
{
	final SendFileWork owner;

	SendStopErrorDialog( SendFileWork owner )
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		if( owner.getHost().getContext() != null )
		{
			String msg = owner.getHost().getContext().getResources().getString( R.string.sendfilestopbyerror_msg_f, owner.srcDir );

			owner.showNotification( owner.getHost().getContext(), owner.getHost().getContext(),
					owner.getHost().getContext().getResources().getString( R.string.notify ), msg );

			AlertDialog.Builder dialog = new AlertDialog.Builder( owner.getHost().getContext() )
				.setTitle( R.string.notify )
				.setMessage( msg )
				.setCancelable( false );

			// Because the dialog cannot be cancelled, this button is the only way to close it.
			dialog.setPositiveButton( R.string.ok, null );

			dialog.show();

		}

	}
}
