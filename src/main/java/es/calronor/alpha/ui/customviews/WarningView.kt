/*
 * Custom view that shows a warning card with a title, a subtitle and an image. Values can come
 * from XML attributes when the view is inflated from a layout, or later from the properties, which
 * read and write the bound views directly. Clicks are sent on to the inner card.
 * setAppErrorMessage fills all three parts with a standard error text whose subtitle has clickable
 * links.
 */
package es.calronor.alpha.ui.customviews

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import es.calronor.alpha.R
import es.calronor.alpha.databinding.ViewWarningIndicatorBinding

class WarningView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val binding =
        ViewWarningIndicatorBinding.bind(
            LayoutInflater.from(context).inflate(
                R.layout.view_warning_indicator, this, true
            )
        )

    var title: String
        get() = binding.title.text.toString()
        set(value) {
            binding.title.text = value
        }

    var subtitle: String
        get() = binding.subtitle.text.toString()
        set(value) {
            binding.subtitle.text = value
        }

    var image: Drawable
        get() = binding.image.drawable
        set(value) {
            binding.image.setImageDrawable(value)
        }

    init {
        // attrs is null when the view is built in code, so the styled attributes are read only for
        // views inflated from XML.
        if (attrs != null) {
            processAttributes(attrs)
        }
    }

    private fun processAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WarningView, 0, 0)

        val src = typedArray.getDrawable(R.styleable.WarningView_src)
        val subtitle = typedArray.getString(R.styleable.WarningView_subtitle)
        val title = typedArray.getString(R.styleable.WarningView_title)

        // The values are copied out before recycling, so the TypedArray is no longer needed.
        typedArray.recycle()


        // Attributes that are not set come back null here, so the layout's own defaults stay in
        // place.
        if (title != null) binding.title.text = title
        if (subtitle != null) binding.subtitle.text = subtitle
        if (src != null) {
            binding.image.setImageDrawable(src)
        }
    }

    /**
     * Sends clicks to the inner card, so the whole card is the touch target, and
     * hasOnClickListeners reports on that same card.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        binding.rootCard.setOnClickListener(l)
    }

    override fun hasOnClickListeners(): Boolean {
        return binding.rootCard.hasOnClickListeners()
    }

    fun setCardElevation(elevation: Float) {
        binding.rootCard.cardElevation = elevation
    }

    fun setAppErrorMessage(customError: String? = null) {
        // With customError "Timeout" the title becomes the error string followed by ": Timeout";
        // with null it is the error string alone.
        title = context.getString(R.string.error) + if (customError == null) "" else ": $customError"
        with(binding.subtitle) {
            linksClickable = true
            // The integer focusable setter exists only from API 26, so older versions keep their
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusable = FOCUSABLE
            }
            // Linkify.ALL turns web addresses, email addresses and phone numbers into links, so
            // the contact email in the subtitle becomes clickable.
            autoLinkMask = Linkify.ALL
            movementMethod = LinkMovementMethod.getInstance()
        }
        subtitle = String.format(
            context.getString(R.string.error_subtitle), context.getString(R.string.contact_email)
        )
        image =
            ContextCompat.getDrawable(context, R.drawable.ic_warning) ?: return
    }
}
