package es.calronor.alpha.model

/**
 * One entry of the content API's promoted-dashboard.json. Every field has a default, so Gson
 * builds it through the no-argument constructor and a missing key keeps its default.
 */
class PromotedArticle(
    val name: String = "",
    val showName: Boolean = true,
    val photoUrl: String? = null,
    val articleId: Int = 0
)
