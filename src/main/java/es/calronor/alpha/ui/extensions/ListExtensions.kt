package es.calronor.alpha.ui.extensions

/**
 * Copies the list into a new ArrayList, which is empty when the source is.
 */
fun <T> List<T>.toArrayList(): ArrayList<T> {
    if (isEmpty()) {
        return arrayListOf()
    } else {
        val list = arrayListOf<T>()
        list.addAll(this)
        return list
    }
}
