/*
 * Layout values are stored by name, so renaming a constant breaks reading values that were already
 * saved.
 */
package es.calronor.alpha.model.preferences

enum class ArticleLayout {
    LIST, GRID
}
