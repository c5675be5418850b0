/*
 * A Glide transition factory that cross-fades a drawable only when Glide reports it as fetched
 * from a remote source. Loads from memory, either disk cache or local data, or a null source
 * appear at once with no animation.
 */
package es.calronor.alpha.ui.extensions

import android.graphics.drawable.Drawable

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.request.transition.NoTransition
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.request.transition.TransitionFactory

internal object CustomTransition : TransitionFactory<Drawable> {
    override fun build(dataSource: DataSource?, isFirstResource: Boolean): Transition<Drawable> {
        return if (dataSource != DataSource.REMOTE) {
            NoTransition.get()
        } else {
            // A new cross-fade factory is built on each call and asked for the transition with the
            // same arguments. Cross-fade is enabled so the previous drawable fades out as the new
            // one fades in.
            DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true)
                    .build().build(dataSource, isFirstResource)
        }
    }
}
