/*
 * Options object nested in PromotedArticlesResponse; holds an integer position list, empty by
 * default.
 */
package es.calronor.alpha.model

class PromotedArticlesOptions(
    val widePositions: List<Int> = emptyList()
)
