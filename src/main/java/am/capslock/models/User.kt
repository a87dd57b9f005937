/*
 * Holds a profile's privacy flag, full name, picture URL, a list of object URLs and caption text,
 * all exposed through read-only getters.
 */
package am.capslock.models

import java.util.ArrayList

class User(
    private val isPrivate: Boolean, private val fullName: String,
    private val profile_pic_url: String, private val objUrls: ArrayList<String>,
    private val edgeMediaToCaption: String
) {
    /**
     * Default user is non-private, with empty strings and a fresh empty list.
     */
    constructor() : this(false, "", "", arrayListOf(), "")

    fun isPrivate(): Boolean {
        return isPrivate
    }

    fun getFullName(): String {
        return fullName
    }

    fun getProfile_pic_url(): String {
        return profile_pic_url
    }

    /**
     * Returns the same mutable list held by this User.
     */
    fun getObjUrls(): ArrayList<String> {
        return objUrls
    }

    fun getEdgeMediaToCaption(): String {
        return edgeMediaToCaption
    }
}
