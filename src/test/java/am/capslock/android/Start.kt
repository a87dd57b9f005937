/*
 * Copies the posts in stubs/sample into Device.posts, launches the app and prints what
 * MainActivity shows: its tabs with the checked one marked, the fragment in the container, whether
 * the drawer exists and the first menu title. It then downloads one post and prints the latest
 * toast, the username and description on screen, and every saved history entry.
 */
package am.capslock.android

import am.capslock.android.Utils.SHARED_PREFERENCES
import android.widget.RadioButton
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start here (README): launches App and MainActivity in Robolectric, its host, and
 * downloads the sample post of stubs/sample from the Instagram stand-in into history.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // Overwrite true replaces files left by an earlier run, but files that exist only in the
        // target stay.
        File("stubs/sample").copyRecursively(Device.posts, true)
        val controller = Device.launch()
        val activity = controller.get()
        val tabs = listOf(R.id.instagram, R.id.history).map { activity.findViewById<RadioButton>(it) }
        println("MainActivity: tabs " + tabs.joinToString { it.text.toString() + if (it.isChecked) " (shown)" else "" } +
            "; fragment " + activity.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass?.simpleName +
            "; drawer " + (activity.findViewById<DrawerLayout>(R.id.drawer_layout) != null) +
            ", menu " + activity.findViewById<NavigationView>(R.id.nav_view).menu.getItem(0).title)
        Device.download(controller, "https://www.instagram.com/p/Sample2Photos/")
        // getTextOfLatestToast gives null when no toast was shown, and that prints as "null".
        println("Downloaded: " + ShadowToast.getTextOfLatestToast() + "; " + activity.findViewById<TextView>(R.id.username_tv).text +
            ": " + activity.findViewById<TextView>(R.id.description).text)
        SHARED_PREFERENCES.getSavedPosts(activity).forEach { println("History: $it") }
    }
}
