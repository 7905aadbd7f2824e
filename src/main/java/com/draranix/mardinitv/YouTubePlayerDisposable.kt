/*
 * Releases the YouTube WebView when its Compose effect is disposed. The lifecycle observer is
 * removed first, then loading is stopped and the MardiniEvents bridge is detached before destroy.
 * After that, the WebView must not be used.
 */
package com.draranix.mardinitv

import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class YouTubePlayerDisposable(
        private val owner: LifecycleOwner,
        private val observer: LifecycleEventObserver,
        private val browser: WebView
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        browser.stopLoading()
        browser.removeJavascriptInterface("MardiniEvents")
        browser.destroy()
        Log.i("MardiniPlayback", "youtube released")
    }
}
