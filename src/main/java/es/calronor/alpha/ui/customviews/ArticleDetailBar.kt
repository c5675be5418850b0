/*
 * Custom view that inflates its own layout into itself and shows an author's name and avatar plus
 * a date. Callers fill it after construction through setAuthor and setDate, which touch separate
 * child views and so may run in either order.
 */
package es.calronor.alpha.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import es.calronor.alpha.R
import es.calronor.alpha.databinding.ViewArticleDetailBarBinding
import es.calronor.alpha.model.Author
import es.calronor.alpha.ui.extensions.load
import java.text.DateFormat
import java.util.Date

class ArticleDetailBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Passing this with attachToRoot true adds the layout's children straight into this view, so
     * the binding is bound to this view's own hierarchy.
     */
    private val binding =
        ViewArticleDetailBarBinding.bind(
            LayoutInflater.from(context).inflate(
                R.layout.view_article_detail_bar, this, true
            )
        )

    init {

        binding.imageAuthor.apply {
            // Makes the avatar's drawable clip to the view's outline, so the image takes the shape
            // of its background.
            clipToOutline = true
        }
    }

    fun setAuthor(author: Author) {
        binding.textAuthor.text = author.name
        binding.imageAuthor.load(author.avatar)
    }

    fun setDate(date: Date) {
        // The LONG style follows the device's default locale and time zone, so the same Date can
        // read differently between devices.
        val dateFormat = DateFormat.getDateInstance(DateFormat.LONG).format(date)
        binding.textDate.text = dateFormat
    }
}
