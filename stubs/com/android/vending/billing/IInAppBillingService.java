// Stand-in for Google Play's old in-app billing AIDL interface (IInAppBillingService). The Play
// Store billing service cannot run here (not served in this build), so Stub.asInterface always
// hands back a plain implementation that answers as an account with no purchases: billing is
// supported, no products or purchases are listed, and a buy request is refused with
// BILLING_UNAVAILABLE (3) and no BUY_INTENT.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.ArrayList;

/**
 * Only four methods here; the real interface also declares consumePurchase and others.
 */
public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /** Returns the unpaid implementation whatever binder is passed (nothing is bound here), unless
         *  the binder is itself a local implementation (as AIDL's asInterface does; only a test makes one). */
        public static IInAppBillingService asInterface(IBinder binder) {
            // Unlike AIDL's generated asInterface, which returns null for a null binder and a
            // remote proxy otherwise, any other binder here, null included, gets Unpaid.
            if (binder instanceof IInAppBillingService) return (IInAppBillingService) binder;
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Answers for an account that has bought nothing. */
        private static final class Unpaid extends Stub {
            private static final int RESULT_OK = 0;
            private static final int RESULT_BILLING_UNAVAILABLE = 3;

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return RESULT_OK;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("DETAILS_LIST", new ArrayList<>());
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
                return result;
            }
        }
    }
}
