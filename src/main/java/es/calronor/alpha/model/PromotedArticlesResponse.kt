/*
 * Pairs a PromotedArticlesOptions with a PromotedArticle list; both have defaults, so a response
 * built with no arguments has no nulls.
 */
package es.calronor.alpha.model

class PromotedArticlesResponse(
    val options: PromotedArticlesOptions = PromotedArticlesOptions(),
    val articles: List<PromotedArticle> = emptyList()
)
