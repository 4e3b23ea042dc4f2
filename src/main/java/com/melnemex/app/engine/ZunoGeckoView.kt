/*
 * A GeckoView with a nullable layout-change listener slot that this class only stores.
 */
package com.melnemex.app.engine

import android.content.Context
import android.view.View
import org.mozilla.geckoview.GeckoView

internal class ZunoGeckoView(context: Context) : GeckoView(context) {
    var zunoLayoutChangeListener: View.OnLayoutChangeListener? = null
}
