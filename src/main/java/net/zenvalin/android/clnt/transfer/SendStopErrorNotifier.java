package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * Same message and behaviour as SendStopErrorDialog, with the dialog built in one chained call.
 */
class SendStopErrorNotifier implements Runnable
{
	final SendFileWork owner;

	SendStopErrorNotifier( SendFileWork owner )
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

			new AlertDialog.Builder( owner.getHost().getContext() )
				.setTitle( R.string.notify )
				.setMessage( msg )
				.setCancelable( false )
				.setPositiveButton( R.string.ok, null )
				.show();

		}

	}
}
