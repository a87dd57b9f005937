package am.capslock.android

import am.capslock.android.activities.MainActivity
import android.widget.RadioButton
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start here (README): launches App and MainActivity in Robolectric, its host, and prints what shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = listOf(R.id.instagram, R.id.history).map { activity.findViewById<RadioButton>(it) }
        println("MainActivity: tabs " + tabs.joinToString { it.text.toString() + if (it.isChecked) " (shown)" else "" } +
            "; fragment " + activity.supportFragmentManager.findFragmentById(R.id.fragment_container)?.javaClass?.simpleName +
            "; drawer " + (activity.findViewById<DrawerLayout>(R.id.drawer_layout) != null) +
            ", menu " + activity.findViewById<NavigationView>(R.id.nav_view).menu.getItem(0).title)
    }
}
