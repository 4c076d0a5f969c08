/*
 * Operations to start and consume purchases, release resources and report debug status.
 */
package com.midaren.chat.billing

interface BillingManager {
    fun startPurchase(sku: String)
    fun consumePurchase(purchaseToken: String, sku: String? = null)
    fun onDestroy()
    fun getDebugStatus(): Map<String, Any>
}
