/*
 * Runnable that passes stored purchase fields to activity.startPurchaseCheck on whichever thread
 * runs it. The constructor arguments oi, pi, sd and ps become productId, alt, signature and
 * purchaseToken.
 */
package net.zenvalin.android.client.view;

class PurchaseUpdater implements Runnable {

	final SFLProductListActivity activity;

	String productId = "";
	String alt = "";
	String signature = "";
	String purchaseToken = "";

	PurchaseUpdater(SFLProductListActivity a, String oi, String pi, String sd,
			String ps) {
		activity = a;
		productId = oi;
		alt = pi;
		signature = sd;
		purchaseToken = ps;
	}

	@Override
	public void run() {
		activity.startPurchaseCheck(productId, alt, signature, purchaseToken);
	}
}
