package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * Shows a send-failure notification, then an alert dialog with the same title and message.
 */
class SendFileFailDialog implements Runnable
{
	final SendFileWork owner;

	SendFileFailDialog( SendFileWork owner )
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// Without a host context nothing is shown at all.
		if( owner.getHost().getContext() != null )
		{
			owner.showNotification( owner.getHost().getContext(), owner.getHost().getContext(),
					owner.getHost().getContext().getResources().getString( R.string.sendfilefail ),
					owner.getHost().getContext().getResources().getString( R.string.sendfilefail_msg ) );

			new AlertDialog.Builder( owner.getHost().getContext() )
				.setTitle( R.string.sendfilefail )
				.setMessage( R.string.sendfilefail_msg )
				.show();
		}

	}
}
