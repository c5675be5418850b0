/*
 * Custom view that inflates its own layout into itself and shows one text from an Author, set by
 * the caller after construction.
 */
package es.calronor.alpha.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import es.calronor.alpha.R
import es.calronor.alpha.databinding.ViewAuthorDescriptionBinding
import es.calronor.alpha.model.Author

class AuthorDescription @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val binding =
        ViewAuthorDescriptionBinding.bind(
            LayoutInflater.from(context).inflate(
                R.layout.view_author_description, this, true
            )
        )

    /**
     * Only the description is shown; the author's other fields are ignored, and calling it again
     * replaces the earlier text.
     */
    fun setValues(author: Author) {
        binding.textSubtitle.text = author.description
    }

}
