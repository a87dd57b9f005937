/*
 * Checks how MainActivity turns remote config values into the static adsSettings, and when a
 * download qualifies for an interstitial ad. The first test sends each mode value through
 * onRemoteConfigDataFetchedListener and reads back the five flags; the second saves download
 * counts 0 to 7 and asks the private hasToRequestOrShowInterAds about each one.
 */
package am.capslock.android

import am.capslock.android.Utils.FirebaseRemoteConfigHelper.Companion.KEY_SHOW_INERSTITIAL_AD_AFTER_POST_DOWNLOADED as MODE
import am.capslock.android.Utils.FirebaseRemoteConfigHelper.Companion.KEY_SHOW_INERSTITIAL_AD_AFTER_POST_DOWNLOADED_SHOW_RATE as RATE
import am.capslock.android.Utils.SHARED_PREFERENCES
import am.capslock.android.activities.MainActivity
import am.capslock.android.models.AdsSttngs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The flags are listed in the order that mode values "1" to "4" and "9" select them, so index
     * i is the flag that mode i should set.
     */
    private fun modes(s: AdsSttngs) = listOf(s.priorityAdMob, s.priorityFb, s.adMobOnly, s.fbOnly, s.turnedOff)

    @Test
    fun remoteConfigValuesSetTheModeAndShowRate() {
        listOf("1", "2", "3", "4", "9").forEachIndexed { mode, value ->
            MainActivity.adsSettings = AdsSttngs()
            activity.onRemoteConfigDataFetchedListener(hashMapOf(MODE to value, RATE to "3"))
            // Exactly one flag, the one at the value's index, must be true; the value doubles as
            // the failure message.
            assertEquals(value, List(5) { it == mode }, modes(MainActivity.adsSettings))
            assertEquals(3L, MainActivity.adsSettings.showRate)
        }
        MainActivity.adsSettings = AdsSttngs()
        // A mode outside the known values sets no flag and leaves showRate at 1, even though a
        // rate of 3 is sent.
        activity.onRemoteConfigDataFetchedListener(hashMapOf(MODE to "often", RATE to "3"))
        assertEquals(List(5) { false }, modes(MainActivity.adsSettings))
        assertEquals(1L, MainActivity.adsSettings.showRate)
    }

    @Test
    fun theFirstDownloadAndEveryMultipleOfTheShowRateQualify() {
        // hasToRequestOrShowInterAds is private, so it is reached through reflection.
        val qualifies = MainActivity::class.java.getDeclaredMethod("hasToRequestOrShowInterAds").apply { isAccessible = true }
        val qualifying = { showRate: Long ->
            MainActivity.adsSettings = AdsSttngs(showRate = showRate)
            (0L..7L).filter {
                // The method reads the saved download count, so the count is stored before each
                // call.
                SHARED_PREFERENCES.saveDownloadCount(activity, it)
                qualifies.invoke(activity) as Boolean
            }
        }
        assertEquals(listOf(0L, 1L, 3L, 6L), qualifying(3))
        // A show rate of 0 from remote config leaves only the first download
        assertEquals(listOf(1L), qualifying(0))
    }
}
