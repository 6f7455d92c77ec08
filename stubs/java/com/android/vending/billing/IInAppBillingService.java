/*
 * Plain stand-in for Google Play's in-app billing (version 3) service interface and its binder
 * stub, which cannot be had in this build. Only the calls the app makes are here. It answers
 * "unpaid": billing is unavailable (response code 3), no buy intent is given, no product details
 * or owned purchases are listed and nothing can be consumed (8, item not owned). Only a test's own call to
 * Stub.setService may put another answer in place; the app never calls it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /** BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE */
        static final int BILLING_UNAVAILABLE = 3;
        /** BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED */
        static final int ITEM_NOT_OWNED = 8;

        private static IInAppBillingService testService = null;

        /** For tests only: the service asInterface hands out; null restores the unpaid answer. */
        public static synchronized void setService(IInAppBillingService service) {
            testService = service;
        }

        /** The service behind any binder: the one a test set, else the unpaid answer. */
        public static synchronized IInAppBillingService asInterface(IBinder binder) {
            if (testService != null) {
                return testService;
            }
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Billing unavailable for every call. */
        static final class Unpaid extends Stub {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return ITEM_NOT_OWNED;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return result;
            }
        }
    }
}
