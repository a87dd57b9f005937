/*
 * Stateless helpers that take the post code out of Instagram links, map URLs and content URIs to
 * file extensions or MIME types, and split a stored post string into its URL and its media list.
 */
package am.capslock.android.Utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

object UrlUtls {

    fun refactorInstagramUrl(url: String): String {
        var instaUrl = ""
        try {
            instaUrl = "https://www.instagram.com/p/" + url.split("/")[4] + "/?__a=1"
        } catch (e: Exception) {
        }
        return instaUrl
    }

    fun getMimeFromUrl(url: String): String? {
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
    }

    fun getExtFromUrl(url: String): String? {
        return MimeTypeMap.getFileExtensionFromUrl(url)
    }

    fun getExtFromUri(context: Context, uri: Uri): String? {
        var ext = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(context.contentResolver.getType(uri))
        if (ext === null) {
            ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        }
        return ext
    }

    fun getInstagramPostUrl(url: String): String {
        var instaUrl = ""
        try {
            instaUrl = "https://www.instagram.com/p/" + url.split("/")[4]
        } catch (e: Exception) {
        }
        return instaUrl
    }

    /**
     * Expects "url uri1,uri2". With no space the URL is kept and the list stays empty.
     */
    fun getPostUrlAndUris(post: String): Pair<String, ArrayList<String>> {
        val uris = ArrayList<String>()
        var postUrl = ""
        try {
            postUrl = post.split(" ")[0]
            uris.addAll(post.split(" ")[1].split(","))
        } catch (e: Exception) {
        }
        return Pair(
            postUrl,
            uris
        )
    }
}
