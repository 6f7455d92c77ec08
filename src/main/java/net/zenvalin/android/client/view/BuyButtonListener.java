/*
 * Handles a tap on a product row's buy button by asking the activity's billing service for a buy
 * intent for the assigned product and launching it for a result. ProductListAdapter calls
 * setProduct each time the row is bound. The busy flag drops further taps while a request is being
 * started and is cleared once the launch attempt ends.
 */
package net.zenvalin.android.client.view;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.PeanutType;

class BuyButtonListener implements View.OnClickListener {

	final SFLProductListActivity activity;

	boolean busy;
	PeanutType product;

	BuyButtonListener(final SFLProductListActivity a) {
		activity = a;
		busy = false;
		product = null;
	}

	public void setProduct(PeanutType pt) {
		product = pt;
		busy = false;
	}

	@Override
	public void onClick(View v) {
		// Taps before a product is assigned, or while a previous tap is still being handled, do
		// nothing.
		if (product == null || busy) {
			return;
		}

		busy = true;

		try {
			final String userName = AppPrefs.getInstance().getUserId();
			// Uses billing API version 3 and item type "inapp", and passes the user id as the
			// payload string.
			Bundle bi = activity.billingService.getBuyIntent(3,
					activity.getPackageName(), product.getKey(), "inapp",
					userName);
			// no BUY_INTENT is returned when the purchase cannot be started
			if(bi!=null) {
				PendingIntent pendingIntent = bi.getParcelable("BUY_INTENT");
				if(pendingIntent!=null) {
					// Request code 5010 marks this purchase when the result comes back to the
					// activity's onActivityResult.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 5010,
							new Intent(), 0, 0, 0);	
				}
			}			
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}

		// Reached after a launch and after a caught remote or send failure, so the button accepts
		// the next tap.
		busy = false;
	}
}
