/*
 * Outermost model: a nullable logging_page_id plus a Graphql leading to ShortcodeMedia.
 */
package am.capslock.android.Network

class PostModel(
        val logging_page_id: String?,
        val graphql: Graphql?
)
