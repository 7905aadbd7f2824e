/*
 * Clears the keep-screen-on window flag when the owning Compose effect is disposed; with a null
 * activity, disposal does nothing.
 */
package com.draranix.mardinitv

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepAwakeDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
