/*
 * Background thread that asks the billing service for details of every PeanutType key, as "inapp"
 * items with API version 3. It then posts a DetailsUpdater carrying the resulting bundle to
 * handler10.
 */
package net.zenvalin.android.client.view;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import net.zenvalin.android.client.common.PeanutType;

class OwnedItemsFetcher extends Thread {
	final ProductServiceConnection owner;


	OwnedItemsFetcher(ProductServiceConnection wrapper) {
		super();
		owner = wrapper;
	}

	@Override
	public void run() {
		ArrayList<String> skuList = new ArrayList<String>();
		Bundle skuDetails = null;

		for (PeanutType pt : PeanutType.values()) {
			skuList.add(pt.getKey());
		}

		// With no product types, no query is made and a null bundle is posted. DetailsUpdater then
		// only closes the dialog.
		if (skuList.size() > 0) {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				skuDetails = owner.activity.billingService.getSkuDetails(3,
						owner.activity.getPackageName(), "inapp", querySkus);
			} catch (RemoteException e) {
				// A remote failure also leaves skuDetails null.
				e.printStackTrace();
			}
		}

		owner.activity.handler10
				.post(new DetailsUpdater(owner.activity, skuDetails));
	}
}
