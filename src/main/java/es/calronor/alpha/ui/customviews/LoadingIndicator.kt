/*
 * Custom view whose whole content comes from its inflated layout; it has no state or methods of
 * its own.
 */
package es.calronor.alpha.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import es.calronor.alpha.R
import es.calronor.alpha.databinding.ViewLoadingIndicatorBinding

class LoadingIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * The binding is kept only so the layout is inflated into this view.
     */
    private val binding = ViewLoadingIndicatorBinding.bind(
        LayoutInflater.from(context).inflate(R.layout.view_loading_indicator, this, true)
    )
}
