package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * Same notification and dialog as SendFileFailDialog. Does nothing when the host has no context.
 */
class SendFileFailNotifier implements Runnable
{
	final SendFileWork owner;

	SendFileFailNotifier( SendFileWork owner )
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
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
