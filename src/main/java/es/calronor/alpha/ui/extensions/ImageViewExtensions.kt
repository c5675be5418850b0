/*
 * ImageView helpers. One loads a URL through the generated Glide API using the remote-only
 * cross-fade, one sets a drawable resource directly without Glide, and one cancels this view's
 * Glide request.
 */
package es.calronor.alpha.ui.extensions

import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import es.calronor.alpha.ui.GlideApp

import glimpse.glide.GlimpseTransformation

fun ImageView.load(url: String, autoCrop: Boolean = true) {
    var request = GlideApp.with(this.context)
            .load(url)
            .transition(DrawableTransitionOptions.with(CustomTransition))
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
    // GlimpseTransformation is applied unless autoCrop is false.
    if (autoCrop) {
        request = request.transform(GlimpseTransformation())
    }
    request.into(this)
}

fun ImageView.load(id: Int) {
    this.setImageDrawable(ResourcesCompat.getDrawable(this.resources, id, null))
}

fun ImageView.clear() {
    // This cancels any pending load for the view, which matters before the view is reused for
    // another image.
    GlideApp.with(this.context).clear(this)
}
