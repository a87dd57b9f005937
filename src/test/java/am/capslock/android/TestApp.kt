package am.capslock.android

import am.capslock.android.activities.App
import android.content.ContentProvider
import android.content.pm.PackageManager

/** The device's part that Robolectric skips: the manifest's providers start before App.onCreate. */
class TestApp : App() {
    override fun onCreate() {
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
    }
}
