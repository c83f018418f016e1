/*
 * Receives Play Billing callbacks for product queries, purchase updates and acknowledgements, and
 * turns each one into values posted on the StoreManager's live holders. onPurchasesUpdated posts
 * the purchase and records pendingPlan, which is 2 when the product id contains "sub" and 1
 * otherwise. It reports the order id once, guarded by the orderSent flag. It then either asks the
 * billing client to acknowledge the purchase or posts the final purchase state directly. The
 * acknowledgement result goes to whichever listener the manager holds in acknowledgeListener.
 * Here, onAcknowledgePurchaseResponse posts the stored pendingPlan and then resets it to -1. Every
 * outcome ends with a billingMessage pair whose second part is null on success and an error text
 * otherwise.
 */
package app.widget.helpers

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsResult
import com.obbelix.widget.stickynotes.data.models.MongoPurchase

import sync.ApiCallback
import utils.StoreManager

import app.sync.SyncApi

class BillingListener(
    val viewModel: StoreManager,
    val kind: Int, // 0 posts product details to the primary holder, anything else to the secondary
) : ProductDetailsResponseListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * pendingPlan is posted only when it is above zero, so an acknowledgement that arrives after
     * the plan was reset to -1 posts no state. The plan is reset only on success, so a failed
     * acknowledgement leaves it in place.
     */
    override fun onAcknowledgePurchaseResponse(it: BillingResult) {
        val appContext = viewModel

        if (it.responseCode == BillingClient.BillingResponseCode.OK) {
            if (appContext.pendingPlan > 0) appContext.getPurchaseState().postValue(appContext.pendingPlan)
            appContext.pendingPlan = -1
            appContext.billingMessage().postValue(Pair(2, null))
        } else {
            appContext.billingMessage().postValue(Pair(2, "Could not acknowledge purchase"))
        }
    }

    /**
     * Only the first product in the result is used. An empty list or a non-OK code posts nothing,
     * so the holder keeps its previous value.
     */
    override fun onProductDetailsResponse(result: BillingResult, result2: QueryProductDetailsResult) {
        when (kind) {
            0 -> {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    result2.productDetailsList.firstOrNull()?.let { details ->
                        viewModel.primaryProductDetails.value.postValue(details)
                    }
                }
            }
            else -> {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    result2.productDetailsList.firstOrNull()?.let { details ->
                        viewModel.secondaryProductDetails.value.postValue(details)
                    }
                }
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        list: MutableList<Purchase>?
    ) {
        val appContext = viewModel

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only the first purchase in the update is handled, and any others in the same
                // list are ignored.
                if (list != null && list.firstOrNull() != null) {
                    val purchase = list.first()

                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PENDING -> {
                            appContext.billingMessage().postValue(Pair(2, "Pending purchase in progress"))
                        }
                        Purchase.PurchaseState.PURCHASED -> {
                            // The type comes from a plain substring test on the first product id.
                            // An id such as "pro_sub_monthly" yields "sub" and plan 2, and any id
                            // without "sub" yields "iap" and plan 1.
                            val type = if (purchase.products.first().contains("sub"))
                                "sub" else "iap"
                            if (purchase.products.first().contains("sub")) {
                                appContext.subPurchase().postValue(purchase)
                                appContext.pendingPlan = 2
                            } else {
                                appContext.iapPurchase().postValue(purchase)
                                appContext.pendingPlan = 1
                            }

                            val orderId = purchase.orderId
                            // orderSent is checked and set before the request is enqueued. Only
                            // the first purchased update with an order id sends it, and later
                            // updates skip sending while the flag stays set.
                            if (orderId != null && !appContext.orderSent) {
                                appContext.orderSent = true
                                SyncApi.api.sendPurchase(MongoPurchase(orderId, type = type))
                                    .enqueue(ApiCallback(0))
                            }

                            // If the purchase isn't acknowledged, acknowledge it first
                            if (!purchase.isAcknowledged) {
                                val params = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()

                                // If billingClient is null, nothing is acknowledged, no state or
                                // message is posted, and pendingPlan keeps the value just set.
                                appContext.billingClient?.acknowledgePurchase(
                                    params,
                                    appContext.acknowledgeListener
                                )
                            } else {
                                // An already acknowledged purchase skips the acknowledgement round
                                // trip and posts its state at once, leaving pendingPlan as just
                                // set.
                                if (purchase.products.first().contains("sub")) appContext.getPurchaseState().postValue(2)
                                else appContext.getPurchaseState().postValue(1)
                                appContext.billingMessage().postValue(Pair(2, null))
                            }
                        }
                        else -> {
                            appContext.billingMessage().postValue(Pair(2, "Could not complete purchase. State ${purchase.purchaseState}"))
                        }
                    }
                } else {
                    appContext.billingMessage().postValue(Pair(2, "No Purchases found"))
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                appContext.billingMessage().postValue(Pair(2, "Purchase canceled"))
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // An owned purchase is republished with its state, but without acknowledging it or
                // reporting its order. The "Item already owned" message is posted even when the
                // list is null or empty.
                list?.firstOrNull()?.let {
                    if (it.products.firstOrNull()?.contains("sub") == true) {
                        appContext.subPurchase().postValue(it)
                        appContext.getPurchaseState().postValue(2)
                    } else {
                        appContext.iapPurchase().postValue(it)
                        appContext.getPurchaseState().postValue(1)
                    }
                }

                appContext.billingMessage().postValue(Pair(2, "Item already owned"))
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                appContext.billingMessage().postValue(Pair(2, "Billing unavailable"))
            }
            else -> {
                appContext.billingMessage().postValue(Pair(2, "Purchase could not be completed. Code ${billingResult.responseCode}"))
            }
        }
    }

}
