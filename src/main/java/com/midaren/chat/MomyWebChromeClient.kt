/*
 * Hands each file-chooser request from the web page, with its ValueCallback and parameters, to the
 * lambda supplied by the caller.
 */
package com.midaren.chat

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class MomyWebChromeClient(
   private val onFileChooseRequested: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Unit
) : WebChromeClient() {

   override fun onShowFileChooser(
      wv: WebView?,
      callback: ValueCallback<Array<Uri>>,
      params: WebChromeClient.FileChooserParams
   ): Boolean {
      onFileChooseRequested(callback, params)
      // Returning true claims the request, so whoever receives the callback is expected to invoke
      // it later with the chosen Uris.
      return true
   }
}
