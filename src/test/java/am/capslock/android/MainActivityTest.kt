/*
 * Checks MainActivity on its own: the starting tab, the ad settings from remote config defaults,
 * the language choice, back handling with the drawer and exit dialog, the rate dialog and the
 * drawer header's Instagram link. start waits for the remote config defaults before building the
 * activity, since the ad settings come from them. Tests that don't read the ad settings build the
 * activity directly. The static adsSettings is reset before each test.
 */
package am.capslock.android

import am.capslock.android.Utils.SHARED_PREFERENCES
import am.capslock.android.activities.MainActivity
import am.capslock.android.fragments.InstagramFragment
import am.capslock.android.models.AdsSttngs
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun resetAdsSettings() {
        MainActivity.adsSettings = AdsSttngs()
    }

    private fun start(): MainActivity {
        // App.setDefaultsAsync writes in the background: wait for it as a phone's user would
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Waits until this key has a value.
        Device.waitFor { remoteConfig.getString("interst_ad_after_post_downloaded_show_rate") != "" }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startShowsInstagramTabAndRemoteConfigDefaults() {
        val activity = start()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is InstagramFragment)
        assertTrue(activity.findViewById<AppCompatRadioButton>(R.id.instagram).isChecked)
        assertEquals(1, activity.findViewById<NavigationView>(R.id.nav_view).headerCount)
        // The defaults turn ads off and set a show rate of 2.
        assertTrue(MainActivity.adsSettings.turnedOff)
        assertFalse(MainActivity.adsSettings.priorityAdMob || MainActivity.adsSettings.adMobOnly)
        assertEquals(2L, MainActivity.adsSettings.showRate)
    }

    @Test
    fun languageChoiceIsSavedAndRecreatesInRussian() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nav = controller.get().findViewById<NavigationView>(R.id.nav_view)
        // Choosing the language item opens a list dialog. Position 1 is Russian, saved as "ru"
        // under MY_LANG in the local_variables preferences.
        controller.get().onNavigationItemSelected(nav.menu.findItem(R.id.nav_lang))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 1, 1)
        // Running the posted tasks lets the activity recreate itself in the new language.
        ShadowLooper.idleMainLooper()
        assertEquals("ru", controller.get().getSharedPreferences("local_variables", 0).getString("MY_LANG", null))
        // The History tab's label now reads in Russian.
        assertEquals("История", controller.get().findViewById<TextView>(R.id.history).text.toString())
    }

    @Test
    fun backClosesDrawerThenAsksBeforeExit() {
        val activity = start()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        // With the drawer open, back closes it and shows no dialog.
        activity.onBackPressed()
        // The device's part: the frame drawn after the slide, where the drawer settles
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        drawer.computeScroll()
        ShadowLooper.idleMainLooper()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertEquals(null, ShadowDialog.getLatestDialog())
        // With the drawer closed, back asks before leaving, and Cancel keeps the activity.
        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_exit_app_cancel_btn).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)
        // Back once more, and Exit finishes the activity.
        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_exit_app_exit_btn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateDialogShowsFromTheThirdDownload() {
        val activity = start()
        // Two downloads raise the count without asking for a rating.
        repeat(2) { activity.onPostDownloaded() }
        assertEquals(null, ShadowDialog.getLatestDialog())
        // The third download, at count 3, opens the rating dialog.
        activity.onPostDownloaded()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(3L, SHARED_PREFERENCES.getDownloadCount(activity))
    }

    @Test
    fun drawerHeaderOpensInstagramAccountOrToasts() {
        val activity = start()
        val header = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        header.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.instagram.android", intent.`package`)
        // The header opens the account page in the Instagram app.
        assertEquals("https://www.instagram.com/sample_app_account/", intent.dataString)
        // Once unresolved intents fail, the tap shows a toast instead of opening the app.
        shadowOf(activity.application).checkActivities(true)
        header.performClick()
        assertEquals(activity.getString(R.string.Failed_to_open_Instagram), ShadowToast.getTextOfLatestToast())
    }
}
