// Stand-in for the Glimpse smart-crop library (served on JitPack only): the real init loads its saliency
// model; this one has none to load, and GlimpseTransformation beside it crops to the centre.
package glimpse.core

import android.content.Context

object Glimpse {
    fun init(context: Context) = Unit
}
