/*
 * Holds one post-history record with a type tag, a Long timestamp, the post URL, the author's full
 * name and picture URL, media URIs and caption text. It is not a data class, so two records are
 * equal only when they are the same instance.
 */
package am.capslock.models

import java.util.ArrayList

class PostHistory(
    private val type: String,
    private val timestamp: Long,
    private val postUrl: String,
    private val fullName: String,
    private val profilePicUrl: String,
    private val uris: ArrayList<String>,
    private val edgeMediaToCaption: String
) {
    /**
     * Default record has a zero timestamp, empty strings and a fresh empty list.
     */
    constructor() : this("", 0, "", "", "", arrayListOf(), "")

    fun getType(): String {
        return type
    }

    fun getTimestamp(): Long {
        return timestamp
    }

    fun getPostUrl(): String {
        return postUrl
    }

    fun getFullName(): String {
        return fullName
    }

    fun getProfilePicUrl(): String {
        return profilePicUrl
    }

    /**
     * Hands out the stored list, not a copy.
     */
    fun getUris(): ArrayList<String> {
        return uris
    }

    fun getEdgeMediaToCaption(): String {
        return edgeMediaToCaption
    }
}
