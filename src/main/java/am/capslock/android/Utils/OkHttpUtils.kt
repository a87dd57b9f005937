package am.capslock.android.Utils

import okhttp3.OkHttpClient

object OkHttpUtils {
    /**
     * A convenience method that cancel the http request with given tag
     */
    fun cancelCallWithTag(client: OkHttpClient, tag: String) {
        // Covers both queued and running calls, because a request with this tag may be in either
        // state.
        for (call in  client.dispatcher().queuedCalls()) {
            if (call.request().tag() == tag) call.cancel()
        }
        for (call in  client.dispatcher().runningCalls()) {
            if (call.request().tag() == tag) call.cancel()
        }
    }
}
