/*
 * Serializable value object for one post, holding its URL, media URIs, a type tag and the author's
 * image URL, username and description. The fields are read only through explicit getters. As a
 * data class, equality compares all six fields.
 */
package am.capslock.models

import java.io.Serializable
import java.util.ArrayList

data class Post(
    private val url: String,
    private val uris: ArrayList<String>,
    private val type: String,
    private val profileImageUrl: String,
    private val username: String,
    private val description: String
) : Serializable {
    /**
     * Yields empty strings and a fresh empty list, so no getter returns null.
     */
    constructor() : this("", arrayListOf(), "", "", "", "")

    fun getUrl(): String {
        return url
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this Post.
     */
    fun getUris(): ArrayList<String> {
        return uris
    }

    fun getType(): String {
        return type
    }

    fun getProfileImageUrl(): String {
        return profileImageUrl
    }

    fun getUsername(): String {
        return username
    }

    fun getDescription(): String {
        return description
    }
}
