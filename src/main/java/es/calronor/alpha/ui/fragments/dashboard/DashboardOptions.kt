/*
 * Holds one option's name, optional icon, article id and special page.
 */
package es.calronor.alpha.ui.fragments.dashboard

class DashboardOptions(
        val name: String,
        val icon: String?,
        val articleId: Int?,
        val specialPage: String?
)
