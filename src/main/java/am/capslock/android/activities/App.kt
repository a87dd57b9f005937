/*
 * At startup, sets in-app defaults for two remote config keys and then fetches the remote values.
 * The fetch is skipped if one succeeded within the last 3600 seconds, and new values are activated
 * only when the fetch succeeds.
 */
package am.capslock.android.activities

import android.app.Application

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        val mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val remoteConfigDefaults = HashMap<String, Any>()
        remoteConfigDefaults["show_interst_ad_after_post_downloaded"] = "0"
        remoteConfigDefaults["interst_ad_after_post_downloaded_show_rate"] = "2"

        mFirebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults)
        mFirebaseRemoteConfig.fetch(3600)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) mFirebaseRemoteConfig.activate()
            }
    }
}
