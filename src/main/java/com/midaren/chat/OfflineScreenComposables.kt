/*
 * Provides reusable Compose content for the offline screen: a white 18sp Text drawn inside a
 * button's RowScope.
 */
package com.midaren.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object OfflineScreenComposables {
   // Label of the retry button
   val retryButtonContent: @Composable RowScope.() -> Unit = {
      Text(
         "\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647",
         color = Color.White,
         fontSize = 18.sp
      )
   }
}
