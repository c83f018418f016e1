/*
 * Both entry points build the same pair synchronously and call the callback at once; only the
 * caller's handling differs. A purchase without an order id counts as none, so the token is never
 * sent on its own.
 */
package app.listeners

import utils.StoreManager

/**
 * The account calls of the onboarding screen ask the store for the subscription purchase as the
 * pair (order id, purchase token), or null when none is known. Sign-in sends without one; sign-up
 * stops without one (see LoginCallback and SignUpCallback).
 */
fun StoreManager.signIn(callback: (Pair<String, String>?) -> Unit) = callback.invoke(subscriptionPair())

fun StoreManager.signUp(callback: (Pair<String, String>?) -> Unit) = callback.invoke(subscriptionPair())

private fun StoreManager.subscriptionPair(): Pair<String, String>? {
    val purchase = subPurchase().value ?: return null
    val orderId = purchase.orderId ?: return null
    return Pair(orderId, purchase.purchaseToken)
}
