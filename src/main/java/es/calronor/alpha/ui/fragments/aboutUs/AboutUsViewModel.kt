/*
 * Holds a fixed about-us text in private mutable LiveData, exposed read-only so observers cannot
 * change it.
 */
package es.calronor.alpha.ui.fragments.aboutUs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class AboutUsViewModel : ViewModel() {
    private val _text = MutableLiveData<String>().apply {
        value = "This is about us Fragment"
    }
    val text: LiveData<String> = _text
}
