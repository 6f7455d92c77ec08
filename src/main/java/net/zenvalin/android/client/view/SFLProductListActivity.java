/*
 * Shows a product list and binds to the Play in-app billing service in onCreate. When the purchase
 * flow returns through onActivityResult with request code 5010, it parses the purchase JSON and
 * checks that the developer payload equals the stored user ID. On a match, it posts a
 * PurchaseUpdater to the main-thread handler. A payload mismatch, a parse failure, a cancellation
 * or any other result shows an alert instead. startPurchaseCheck turns a product ID into a peanut
 * count, shows a processing dialog and runs PurchaseThread as a daemon. Fetch-start codes either
 * finish the screen or jump back to SFLUserDevListActivity.
 */
package net.zenvalin.android.client.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.archive.IoUtils;
import app.archive.TextUtil;
import com.android.vending.billing.IInAppBillingService;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.PeanutType;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancellableRequest;

import org.json.JSONObject;

public class SFLProductListActivity extends SFLBaseActivity {

    Object              lock                    = new Object();
    CancellableRequest  serverSession           = null;
    /**
     * Created on the thread that constructs the activity. onActivityResult posts purchase updates
     * through it, so they run on that thread's queue.
     */
    Handler             handler10               = new Handler();
    ListView            productList             = null;
    /**
     * Stays null until set elsewhere. onDestroy unbinds only when it is non-null.
     */
    IInAppBillingService billingService         = null;
    ServiceConnection   serviceConnection       = new ProductServiceConnection(this);

    @Override
    public BackgroundTask createRequest() {
        return null;
    }

    @Override
    public boolean shouldAutoBind() {
        return false;
    }

    @Override
    public void onStepResult(int commandID, int retCode, DownloadManager mgr) {}

    public void startPurchaseCheck(String productID,
                            final String jsonData, final String dataSignature,
                            final String purchaseToken) {

        PeanutType peanutType = PeanutType.fromKey(productID);
        // Unknown product IDs, for which fromKey yields null, fall back to 2 peanuts.
        int peanutCount = (peanutType == null) ? 2 : peanutType.getPeanutCount();
        Thread thread = new PurchaseThread(this, peanutCount, jsonData, dataSignature, purchaseToken);
        Resources resources = getResources();
        this.setRequestMessage(resources.getString(R.string.processing));
        // The dialog is shown before the thread starts, so it is already visible while the check
        // runs.
        showRequestDialog(0L);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onStepError(int commandID, int errCode, DownloadManager mgr) {}

    @Override
    public void onStepDone(int commandID, int totalStep, DownloadManager mgr) {}

    @Override
    public void onMessageReceived(String pushType, String filePath) {}

    @Override
    protected void onFetchStart(int what) {
        // Code 1 closes this screen. Code 2 opens the device list; any other code is ignored.
        switch(what) {
        case 1:
            finish();
            break;
        case 2:
            Intent intent = new Intent(this, SFLUserDevListActivity.class);
            // With CLEAR_TOP, an existing device-list instance in the task is brought forward and
            // the activities above it are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        }
    }

    @Override
    protected void onFetchProgress(int what) {}

    @Override
    protected void onFetchEnd(int what) {}

    @Override
    protected void onFetchError(int what) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for request code 5010 are handled; other request codes fall through
        // silently.
        if (5010 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // RESPONSE_CODE defaults to 0 when absent and is used only in the log line.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                // A missing extra becomes "". Parsing "" as JSON throws, which lands in the catch
                // and shows the payment-failure alert.
                String jsonData = TextUtil.nonNullOrDefault(data.getStringExtra("INAPP_PURCHASE_DATA"), "", false);
                IoUtils.reportMessage(">>>>>>> purchaseData length : " + jsonData.length());
                String dataSignature = TextUtil.nonNullOrDefault(data.getStringExtra("INAPP_DATA_SIGNATURE"), "", false);
                IoUtils.reportMessage(">>>>>>> dataSignature : " + dataSignature);
                Resources resources = getResources();
                try {
                    JSONObject jo = new JSONObject(jsonData);
                    String sku = jo.optString("productId", "");
                    // Defaults to null rather than "", so a purchase with no payload fails the
                    // check below.
                    String payLoad = jo.optString("developerPayload", null);
                    String purchaseToken = jo.optString("purchaseToken", "");
                    String userID = AppPrefs.getInstance().getUserId();
                    // Accepted only when the payload exactly equals the stored user ID; null on
                    // either side rejects the purchase as an invalid buy flow.
                    if ((payLoad != null) && (userID != null) && payLoad.equals(userID)) {
                        IoUtils.reportMessage("############# sku : " + sku
                                            + ", payLoad : " + payLoad + ", dataSignature : " + dataSignature
                                            + ", responseCode : " + String.valueOf(responseCode));
                        // The update is posted to the handler rather than run inline, so it
                        // executes after onActivityResult returns.
                        handler10.post(new PurchaseUpdater(this, sku, purchaseToken, jsonData, dataSignature));
                    } else {
                        showAlert(resources.getString(R.string.notify),
                                resources.getString(R.string.invalid_product_buy_flow), 1, true);
                    }
                } catch (Exception e) {
                    // Any exception from parsing or reading the JSON ends in the in-app payment
                    // failure alert.
                    showAlert(resources.getString(R.string.notify),
                            resources.getString(R.string.inapp_payment_fail_msg), 1, true);
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                // A cancelled purchase uses the "cancel" title; any other non-OK result uses the
                // generic payment-failure message.
                Resources resources = getResources();
                String msg = resources.getString(R.string.payment_cancel_msg);
                showAlert(resources.getString(R.string.cancel), msg, 1, true);
            } else {
                Resources resources = getResources();
                String msg = resources.getString(R.string.payment_fail_msg);
                showAlert(resources.getString(R.string.notify), msg, 1, true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        // onFetchDone is called before the layout is set.
        onFetchDone();
        setContentView(R.layout.sflproductlist);
        TextView title = (TextView) findViewById(R.id.sflproductlist_title);
        title.setText(Html.fromHtml(resources.getString(R.string.product_list_title_html)));
        productList = (ListView) findViewById(R.id.sflproductlist_list);
        productList.setAdapter(new ProductListAdapter(this));

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the bind to the Play Store's billing service. Newer Android
        // versions reject implicit intents for binding a service.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when the service reference was set, so an activity that never got a
        // connected service skips unbindService.
        if (billingService != null) {
            unbindService(serviceConnection);
        }
    }

    public void onGoBackBtnClick(View view) {
        finish();
    }
}
