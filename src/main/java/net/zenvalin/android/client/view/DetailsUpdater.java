/*
 * Runs on the main thread after a product-details query. It closes the request dialog and, when
 * the response code is zero, rebuilds the adapter's price table from the JSON entries of the
 * details list, then refreshes the list.
 */
package net.zenvalin.android.client.view;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

import net.zenvalin.android.client.common.PeanutType;

class DetailsUpdater implements Runnable {

	final SFLProductListActivity activity;

	Bundle bundle = null;

	DetailsUpdater(SFLProductListActivity a, Bundle b) {
		activity = a;
		bundle = b;
	}

	@Override
	public void run() {
		activity.dismissRequestDialog();

		if(bundle!=null && bundle.getInt("RESPONSE_CODE") == 0) {
			ProductListAdapter pla=(ProductListAdapter)activity.productList.getAdapter();
			ArrayList<String> list = bundle.getStringArrayList("DETAILS_LIST");		
			
			// Prices are cleared even when the list is null, so products with no price fall back
			// to disabled buttons.
			pla.clearPrices();
			
			if(list!=null) {
				for(String s : list) {
					try {
						JSONObject jo = new JSONObject(s);
						String pid=jo.getString("productId");
						String price = jo.getString("price");
						
						// A null product type is ignored by setPrice. An entry that fails to parse
						// is skipped silently.
						pla.setPrice(PeanutType.fromKey(pid), price);
					}catch (Exception e) {
					}					
				}
			}
			
			pla.notifyDataSetChanged();
		}
	}
}
