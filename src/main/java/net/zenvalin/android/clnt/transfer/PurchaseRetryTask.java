package net.zenvalin.android.clnt.transfer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.PeanutType;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.clnt.command.BuyPeanutCommand;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * Retries purchases the server has not taken yet. It binds the in-app billing service, reads the
 * purchases that are still owned (not consumed), and reports each one made for the current user
 * to the server again, the way PurchaseThread does. A purchase is consumed only when the server
 * took it, or refused it as a duplicate or invalid payment; any other answer leaves it owned for
 * the next retry.
 */
public class PurchaseRetryTask implements ServiceConnection {

    private final ZenvaLinApplication app;

    public PurchaseRetryTask(ZenvaLinApplication app) {
        this.app = app;
    }

    /**
     * Binds the billing service; the retry runs on a worker thread once it is connected.
     *
     * @return false when the service cannot be bound
     */
    public boolean execute() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            return app.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Thread worker = new RetryWorker(this, IInAppBillingService.Stub.asInterface(service));
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /** Reports every owned purchase again, then unbinds. */
    void retryOwned(IInAppBillingService billing) {
        try {
            Bundle owned = billing.getPurchases(3, app.getPackageName(), "inapp", null);
            if (owned == null || 0 != owned.getInt("RESPONSE_CODE", -1)) {
                return;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null) {
                return;
            }
            for (int i = 0; i < dataList.size(); i++) {
                String signature = (signatureList != null && i < signatureList.size()) ? signatureList.get(i) : "";
                retryOne(billing, dataList.get(i), signature);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                app.unbindService(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void retryOne(IInAppBillingService billing, String purchaseData, String signature) throws Exception {
        JSONObject jo = new JSONObject(TextUtil.nonNullOrDefault(purchaseData, "", false));
        String userId = AppPrefs.getInstance().getUserId();
        // As in SFLProductListActivity, a purchase counts only for the user named in its payload.
        String payLoad = jo.optString("developerPayload", null);
        if (payLoad == null || userId == null || !payLoad.equals(userId)) {
            return;
        }
        String purchaseToken = jo.optString("purchaseToken", "");
        PeanutType peanutType = PeanutType.fromKey(jo.optString("productId", ""));
        // A product ID with no matching PeanutType counts as 2 peanuts, as in startPurchaseCheck.
        int peanutCount = (peanutType == null) ? 2 : peanutType.getPeanutCount();
        String userPass = AppPrefs.getInstance().getPassword();

        TransferChannel tc = new TransferChannel();
        try {
            tc.setRemoteAddress(app.getAuthToken(), app.getRetryCount());
            CancellableRequest keyRequest = new EncKeyRequest(tc, userId);
            keyRequest.execute();
            NameFilter nf = keyRequest.getResponse();
            if (!(nf instanceof PasswordKeyResponse)
                    || ResultCode.MRET_SUCCESS.getCode() != ((PasswordKeyResponse) nf).getResCode()) {
                return;
            }
            String salt = TextUtil.cryptTextWithKey(((PasswordKeyResponse) nf).getEncKey(), userPass, false);
            salt = new String(TextUtil.fromHexString(salt));

            BuyPeanutCommand buy = new BuyPeanutCommand(tc, peanutCount, userId, userPass, salt);
            buy.setBillingIds(purchaseData, signature);
            buy.execute();
            BaseResponse rsp = (BaseResponse) buy.getResponse();
            if (ResultCode.MRET_SUCCESS.getCode() == rsp.getResCode()
                    || ResultCode.MRET_ERR_DUPLICATE_PAYMENT.getCode() == rsp.getResCode()
                    || ResultCode.MRET_ERR_INVALID_PAYMENT.getCode() == rsp.getResCode()) {
                billing.consumePurchase(3, app.getPackageName(), purchaseToken);
            }
        } finally {
            tc.release();
        }
    }

    /** Runs the retry off the main thread. */
    static class RetryWorker extends Thread {
        private final PurchaseRetryTask task;
        private final IInAppBillingService billing;

        RetryWorker(PurchaseRetryTask task, IInAppBillingService billing) {
            this.task = task;
            this.billing = billing;
        }

        @Override
        public void run() {
            task.retryOwned(billing);
        }
    }
}
