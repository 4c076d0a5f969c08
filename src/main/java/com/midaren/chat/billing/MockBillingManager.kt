/*
 * Simulates billing without a store. Every call logs, then answers the listener later on the main
 * thread through one shared Handler. The "direct" flavor gets an immediate UNSUPPORTED_CHANNEL
 * failure payload. Other flavors get a fake success after 2 seconds for purchases or 1 second for
 * consumes. onDestroy drops any result not yet delivered.
 */
package com.midaren.chat.billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.midaren.chat.BuildConfig
import org.json.JSONObject

private const val TAG = "MomyBillingBridge"

class MockBillingManager(
    private val activity: Activity,
    private val listener: BillingListener
) : BillingManager {

    /**
     * Bound to the main looper so every listener callback runs on the UI thread; it is also the
     * single queue that onDestroy clears.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun startPurchase(sku: String) {
        Log.d(TAG, "Mock: startPurchase called - Channel: ${BuildConfig.FLAVOR}, SKU: $sku")
        
        if (BuildConfig.FLAVOR == "direct") {
            val errorPayload = JSONObject().apply {
                put("channel", BuildConfig.FLAVOR)
                put("sku", sku)
                put("code", "UNSUPPORTED_CHANNEL")
                put("message", "Native purchase is not available for ${BuildConfig.FLAVOR} channel")
                put("debug", true)
            }
            // Posted rather than called directly, so the failure reaches the listener after
            // startPurchase returns, as success does.
            mainHandler.post {
                listener.onPurchaseFailed(errorPayload.toString())
            }
            return
        }

        // Simulate success after 2 seconds on market channels
        mainHandler.postDelayed({
            val now = System.currentTimeMillis()
            
            val payload = JSONObject().apply {
                put("channel", BuildConfig.FLAVOR)
                put("sku", sku)
                // Token and order ID share one millisecond stamp, e.g. now=1700 gives
                // debug-token-1700 and debug-order-1700, so two purchases in the same millisecond
                // get identical tokens.
                put("purchaseToken", "debug-token-$now")
                put("orderId", "debug-order-$now")
                put("packageName", activity.packageName)
                put("purchaseTime", now)
                put("debug", true)
            }.toString()
            
            listener.onPurchaseSuccess(payload)
        }, 2000)
    }

    override fun consumePurchase(purchaseToken: String, sku: String?) {
        Log.d(TAG, "Mock: consumePurchase called for $purchaseToken (sku=$sku) - Channel: ${BuildConfig.FLAVOR}")
        
        if (BuildConfig.FLAVOR == "direct") {
            val errorPayload = JSONObject().apply {
                put("channel", BuildConfig.FLAVOR)
                put("purchaseToken", purchaseToken)
                // A null sku leaves the key out of this payload, because JSONObject.put with a
                // null value removes the mapping.
                put("sku", sku)
                put("code", "UNSUPPORTED_CHANNEL")
                put("message", "Consume is not supported for ${BuildConfig.FLAVOR} channel")
                put("consumeStatus", "failed")
                put("debug", true)
            }
            mainHandler.post {
                listener.onPurchaseConsumeFailed(errorPayload.toString())
            }
            return
        }

        // Simulate success after 1 second
        mainHandler.postDelayed({
            val payload = JSONObject().apply {
                put("channel", BuildConfig.FLAVOR)
                put("purchaseToken", purchaseToken)
                // Unlike the failure path, a null sku becomes mock_sku here, so the success
                // payload always carries the key.
                put("sku", sku ?: "mock_sku")
                put("packageName", activity.packageName)
                put("consumeStatus", "success")
                put("debug", true)
            }.toString()

            listener.onPurchaseConsumed(payload)
        }, 1000)
    }

    override fun getDebugStatus(): Map<String, Any> {
        return mapOf(
            "mockSetupDone" to true
        )
    }

    override fun onDestroy() {
        Log.d(TAG, "Mock: onDestroy")
        // Passing null removes every pending post from this handler, so delayed success callbacks
        // never fire after destroy.
        mainHandler.removeCallbacksAndMessages(null)
    }
}
