package online.zenlevik.app

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object SystemBarInsets {
    /**
     * Keeps [view]'s content below the status bar by padding its top with the status bar inset;
     * with [keepOwnPadding] the inset is added to the view's own top padding instead of replacing it.
     */
    fun applyStatusBarTop(view: View, keepOwnPadding: Boolean) {
        // ownTop is read once, so repeated inset passes do not add up. Own padding 8 plus a bar of
        // 24 gives 32 each time, never 56.
        val ownTop = if (keepOwnPadding) view.paddingTop else 0
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, ownTop + statusBar, v.paddingRight, v.paddingBottom)
            insets
        }
        // This makes the listener run even if insets were already dispatched to the view.
        ViewCompat.requestApplyInsets(view)
    }
}
