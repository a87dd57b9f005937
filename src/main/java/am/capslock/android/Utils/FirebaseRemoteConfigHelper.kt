/*
 * Reads two interstitial-ad parameters from the FirebaseRemoteConfig singleton and hands them to a
 * listener as strings, in a map keyed by the companion constants. Callers chain
 * with(context).onFetchData(listener), then either build() or fetchData(), which builds and calls
 * fetch at once. fetch starts no network fetch or activation; it reads the values the singleton
 * already holds and calls the listener synchronously on the caller's thread.
 */
package am.capslock.android.Utils

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.HashMap

/**
 * Simple class to make it easier to work with FirebaseRemoteConfig
 *
 */
class FirebaseRemoteConfigHelper(var context: Context, var onRemoteConfigDataFetchedListener: OnRemoteConfigDataFetchedListener) {
    fun fetch() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        // getString returns text, so the show rate also reaches the listener as a String and must
        // be parsed there.
        val show_interst_ad_after_post_downloaded = remoteConfig.getString(KEY_SHOW_INERSTITIAL_AD_AFTER_POST_DOWNLOADED)
        val show_interst_ad_after_post_downloaded_show_rate = remoteConfig.getString(KEY_SHOW_INERSTITIAL_AD_AFTER_POST_DOWNLOADED_SHOW_RATE)
        val  settings = HashMap<String, Any?>()
        settings[KEY_SHOW_INERSTITIAL_AD_AFTER_POST_DOWNLOADED] = show_interst_ad_after_post_downloaded
        settings[KEY_SHOW_INERSTITIAL_AD_AFTER_POST_DOWNLOADED_SHOW_RATE] = show_interst_ad_after_post_downloaded_show_rate
        onRemoteConfigDataFetchedListener.onRemoteConfigDataFetchedListener(settings)
    }

    class Builder(var context: Context) {
        /**
         * Because this is lateinit, calling build or fetchData before onFetchData throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var onRemoteConfigDataFetchedListener: OnRemoteConfigDataFetchedListener
        fun onFetchData(onRemoteConfigDataFetchedListener: OnRemoteConfigDataFetchedListener): Builder {
            this.onRemoteConfigDataFetchedListener = onRemoteConfigDataFetchedListener
            return this
        }

        fun build(): FirebaseRemoteConfigHelper {
            return FirebaseRemoteConfigHelper(context, onRemoteConfigDataFetchedListener)
        }

        /**
         * Returns the helper so fetch can be called again later to re-read the values.
         */
        fun fetchData(): FirebaseRemoteConfigHelper {
            val firebaseRemoteConfigHelper: FirebaseRemoteConfigHelper = build()
            firebaseRemoteConfigHelper.fetch()
            return firebaseRemoteConfigHelper
        }

    }

    interface OnRemoteConfigDataFetchedListener {
        fun onRemoteConfigDataFetchedListener(settings: HashMap<String, Any?>)
    }

    companion object {
        fun with(context: Context): Builder {
            return Builder(context)
        }

        /**
         * Each key is both the Remote Config parameter name and the key in the settings map.
         */
        const val KEY_SHOW_INERSTITIAL_AD_AFTER_POST_DOWNLOADED = "show_interst_ad_after_post_downloaded"
        const val KEY_SHOW_INERSTITIAL_AD_AFTER_POST_DOWNLOADED_SHOW_RATE = "interst_ad_after_post_downloaded_show_rate"
    }

}
