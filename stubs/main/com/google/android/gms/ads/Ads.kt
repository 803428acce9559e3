// Stand-in for the ad SDK (AdView, AdRequest, AdListener): no ads are fetched; a request loads a
// blank ad at once and reports it loaded.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class AdListener {
    open fun onAdLoaded() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var listener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        // Reports loaded without fetching; the real AdView requests an ad.
        post { listener?.onAdLoaded() }
    }
}
