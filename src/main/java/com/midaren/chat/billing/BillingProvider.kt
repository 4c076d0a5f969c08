package com.midaren.chat.billing

import android.app.Activity

object BillingProvider {
    /**
     * Always returns the mock manager, whatever the build flavor.
     */
    fun create(activity: Activity, listener: BillingListener): BillingManager {
        // Only mock mode is supported
        return MockBillingManager(activity, listener)
    }
}
