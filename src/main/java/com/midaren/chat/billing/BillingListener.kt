/*
 * Callbacks through which a billing manager reports purchase and consume outcomes as strings.
 */
package com.midaren.chat.billing

interface BillingListener {
    fun onPurchaseSuccess(data: String)
    fun onPurchaseFailed(error: String)
    fun onPurchaseConsumed(data: String)
    fun onPurchaseConsumeFailed(error: String)
}
