/*
 * Connects the product list activity to the billing service. On connect it stores the service
 * interface in the activity, starts a daemon OwnedItemsFetcher thread built from this connection,
 * and shows the request dialog. On disconnect it clears the stored service.
 */
package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class ProductServiceConnection implements ServiceConnection {

    final SFLProductListActivity activity;
    
    
    ProductServiceConnection(SFLProductListActivity activity) {
        this.activity = activity;
    }
    
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        activity.billingService = IInAppBillingService.Stub.asInterface(service);

        Thread fetchThread = new OwnedItemsFetcher(this);
        fetchThread.setDaemon(true);
        fetchThread.start();
 
        activity.showRequestDialog(0L);
    }

    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.billingService = null;
    }

}
