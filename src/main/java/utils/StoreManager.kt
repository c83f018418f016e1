/*
 * Holds the single billing connection and publishes purchase results as LiveData for screens to
 * observe. startConnection must run first: it builds the client once and connects. refresh returns
 * at once without a client; otherwise it queries owned subscriptions and then one-time products,
 * one after the other. Found purchases go to BillingListener.
 */
package utils

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.network.MultiCallback
import app.widget.helpers.BillingListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams

/**
 * The store: one billing client for the subscription "com.obbelix.sub.weenote.sync" and the
 * one-off "com.obbelix.stickynotes.ext.full", shared like NoteSyncRepository through [instance].
 * The purchase state is null until billing answers, 0 unpaid, 1 full version, 2 subscription; only
 * a purchase handed to the purchases listener (BillingListener) makes it 1 or 2.
 */
class StoreManager {

    /**
     * Null until startConnection, then reused on every later connect, so the listener and
     * pending-purchase setup are built only once.
     */
    var billingClient: BillingClient? = null

    /** Plan (1 or 2) granted once the pending acknowledgement succeeds, -1 without one. */
    var pendingPlan: Int = -1

    /** Set once the order id of a purchase has been sent to the server. */
    var orderSent: Boolean = false

    val acknowledgeListener = BillingListener(this, 0)

    /** Details of the subscription (BillingListener kind 0). */
    val primaryProductDetails = lazy { MutableLiveData<ProductDetails>() }

    /** Details of the full version (BillingListener kind 1). */
    val secondaryProductDetails = lazy { MutableLiveData<ProductDetails>() }

    /**
     * These are filled from billing callbacks with postValue, so observers receive the values on
     * the main thread.
     */
    private val purchaseState = MutableLiveData<Int>()
    private val subPurchase = MutableLiveData<Purchase>()
    private val iapPurchase = MutableLiveData<Purchase>()
    private val billingMessage = MutableLiveData<Pair<Int, String?>>()
    private val restoreProgress = MutableLiveData<Int>()

    fun getPurchaseState(): MutableLiveData<Int> = purchaseState

    fun subPurchase(): MutableLiveData<Purchase> = subPurchase

    fun iapPurchase(): MutableLiveData<Purchase> = iapPurchase

    /** (1, null) while a purchase runs, (2, message or null) when it ends. */
    fun billingMessage(): MutableLiveData<Pair<Int, String?>> = billingMessage

    /** Restore of purchases: 1 running, 2 done, 0 after the done message was shown. */
    fun restoreProgress(): MutableLiveData<Int> = restoreProgress

    /**
     * Builds the client on first use and connects; the answer goes to MultiCallback, which calls
     * refresh(false) when billing is ready and sets state 0 otherwise.
     */
    fun startConnection(context: Context) {
        // On a reconnect the existing client is kept, so only the first caller's application
        // context is ever held.
        val client = billingClient ?: BillingClient.newBuilder(context.applicationContext)
            .setListener(BillingListener(this, 0))
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        billingClient = client
        client.startConnection(MultiCallback<Any>(this, 0))
    }

    /**
     * Reads the owned subscription, then the owned full version, and hands each to the purchases
     * listener. With nothing owned the state becomes 0. [restore] reports progress through
     * restoreProgress.
     */
    fun refresh(restore: Boolean) {
        val client = billingClient ?: return
        if (restore) restoreProgress.postValue(1)
        // One listener takes the purchases of both queries.
        val listener = BillingListener(this, 0)
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { subsResult, subs ->
            if (subsResult.responseCode == BillingClient.BillingResponseCode.OK && subs.isNotEmpty()) {
                listener.onPurchasesUpdated(subsResult, subs)
            }
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            ) { iapResult, iaps ->
                if (iapResult.responseCode == BillingClient.BillingResponseCode.OK && iaps.isNotEmpty()) {
                    listener.onPurchasesUpdated(iapResult, iaps)
                }
                // Example: no subscription and no full version while the state is still null posts
                // 0. If a purchase already set 1 or 2, that value is kept.
                if (subs.isEmpty() && iaps.isEmpty() && purchaseState.value == null) purchaseState.postValue(0)
                // Done is reported after both queries, whatever they returned.
                if (restore) restoreProgress.postValue(2)
            }
        }
    }

    companion object {
        /**
         * Set and cleared from outside; the tests null it so each launch builds a fresh manager.
         */
        var instance: StoreManager? = null
    }
}
