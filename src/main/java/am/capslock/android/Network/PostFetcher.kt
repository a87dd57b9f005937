package am.capslock.android.Network

import am.capslock.android.R
import am.capslock.android.Utils.OkHttpUtils
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Fetches a post's JSON into PostModel on one shared client. Each request first cancels the
 * earlier ones, so a newer link replaces an older one; a cancelled call calls back nothing.
 * The callback runs on the main thread.
 */
class PostFetcher {

    fun makeUrlRequest(context: Context, url: String, callback: (PostModel?, String?, Boolean) -> Unit) {
        OkHttpUtils.cancelCallWithTag(client, TAG)
        val request = Request.Builder().url(url).tag(TAG).build()
        val mainHandler = Handler(Looper.getMainLooper())
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post {
                    if (!call.isCanceled) callback(null, context.getString(R.string.Something_went_wrong), false)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // An HTTP error or a body that does not parse gives no model.
                val postModel = response.use {
                    try {
                        if (it.isSuccessful) Gson().fromJson(it.body()?.string(), PostModel::class.java) else null
                    } catch (e: Exception) {
                        null
                    }
                }
                mainHandler.post {
                    if (call.isCanceled) return@post
                    if (postModel == null) {
                        callback(null, context.getString(R.string.Something_went_wrong), false)
                    } else {
                        callback(postModel, null, postModel.graphql?.shortcode_media?.owner?.is_private == true)
                    }
                }
            }
        })
    }

    companion object {
        private const val TAG = "PostFetcher"
        private val client = OkHttpClient()
    }
}
