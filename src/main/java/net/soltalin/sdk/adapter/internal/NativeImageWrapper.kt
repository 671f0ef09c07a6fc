package net.soltalin.sdk.adapter.internal

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.ads.formats.NativeAd

/**
 * Adapts a native ad image to the legacy [NativeAd.Image] API, falling back to a transparent drawable and an empty URI.
 */
internal class NativeImageWrapper(
    private val delegate: com.google.android.gms.ads.nativead.NativeAd.Image
) : NativeAd.Image() {
    override fun getDrawable(): Drawable = delegate.drawable ?: ColorDrawable(0)
    override fun getScale(): Double = delegate.scale
    override fun getUri(): Uri = delegate.uri ?: Uri.EMPTY
}
