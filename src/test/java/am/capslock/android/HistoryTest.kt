/*
 * Writes PostHistory entries straight into shared preferences as JSON, opens the History tab and
 * checks which rows show, their order, icons and thumbnails. It also checks that the loader
 * threads end, and how PostViewActivity handles a collection and a video. openHistory waits until
 * every row has a username, because rows fill in after the list is laid out. The info dialog from
 * Alert is checked last.
 */
package am.capslock.android

import am.capslock.android.Utils.SHARED_PREFERENCES
import am.capslock.android.activities.MainActivity
import am.capslock.android.activities.PostViewActivity
import am.capslock.android.views.Alert
import am.capslock.models.PostHistory
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * File URIs of two sample images on disk, usable wherever a post's media URI is expected.
     */
    private val photos = listOf("1.png", "2.png").map { Uri.fromFile(File("stubs/sample/Sample2Photos/$it").absoluteFile).toString() }
    private val video = Uri.fromFile(File("video.mp4").absoluteFile).toString()

    /**
     * Saves one entry. The timestamp sets its place in the list, postUrl defaults to a link built
     * from name, and every entry uses the first photo as its profile picture.
     */
    private fun save(timestamp: Long, name: String, type: String, vararg uris: String, postUrl: String = "https://www.instagram.com/p/$name/?__a=1") =
        SHARED_PREFERENCES.savePost(app, Gson().toJson(PostHistory(type, timestamp, postUrl, name, photos[0], arrayListOf(*uris), "Caption of $name")))

    /** Opens the History tab and returns its rows from the top down. */
    private fun openHistory(): Pair<MainActivity, List<View>> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<RadioButton>(R.id.history).performClick()
        ShadowLooper.idleMainLooper()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Rows are sorted by their top edge, so index 0 is the top of the screen.
        val rows = { (0 until recycler.childCount).map { recycler.getChildAt(it) }.sortedBy { it.top } }
        // An empty username means that row is not filled yet.
        Device.waitFor { rows().all { it.findViewById<TextView>(R.id.username).text.isNotEmpty() } }
        return activity to rows()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun historyListsPostsWithAValidFileNewestFirst() {
        save(1, "oldest", "png", photos[0])
        // One URI that does not parse sits among two valid photos, and the post still shows.
        save(3, "newest", "png", photos[0], "not a url", photos[1])
        save(2, "middle", "mp4", video)
        save(4, "no_valid_file", "png", "not a url")
        save(5, "no_link", "png", photos[0], postUrl = "")
        val (activity, rows) = openHistory()
        // Newest first by timestamp. no_valid_file has no usable URI and no_link has an empty
        // link, so neither is listed.
        assertEquals(listOf("newest", "middle", "oldest"), rows.map { it.text(R.id.username) })
        assertEquals("Caption of newest", rows[0].text(R.id.description))
        // The collection icon marks the post with several files and the camera icon marks the mp4
        // post; oldest has one image and shows neither.
        assertEquals(listOf(true to false, false to true, false to false), rows.map { it.shown(R.id.collections) to it.shown(R.id.videocam) })
        val thumbnail = rows[0].findViewById<ImageView>(R.id.video_view)
        Device.waitFor { thumbnail.drawable != null }
        assertTrue(thumbnail.drawable != null)
        // The rows' loader threads end once they have handed their work to the main thread
        val loaders = { Thread.getAllStackTraces().keys.count { it.name == "HANDLER_THREAD_NAME" && it.isAlive } }
        Device.waitFor { loaders() == 0 }
        assertEquals(0, loaders())
        // The same fragment's view made again lists each post once
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // Detaching and attaching the fragment rebuilds its view without creating a new fragment.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        ShadowLooper.idleMainLooper()
        // Three rows, not six: rebuilding the view does not add the posts again.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun postViewCyclesACollectionAndPlaysAVideo() {
        save(1, "video", "mp4", video)
        save(2, "collection", "png", photos[0], photos[1])
        val (activity, rows) = openHistory()
        // Row 0 is the collection, saved with the later timestamp.
        rows[0].performClick()
        val collection = Robolectric.buildActivity(PostViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val image = collection.findViewById<ImageView>(R.id.image_view)
        assertTrue(collection.findViewById<View>(R.id.image_collections).visibility == View.VISIBLE)
        // Each click moves to the next file, and the last one wraps to the first: photo 0, then 1,
        // then 0.
        assertEquals(listOf(photos[0], photos[1], photos[0]), List(3) {
            ReflectionHelpers.getField<Uri>(image, "mUri").toString().also { image.performClick() }
        })
        collection.findViewById<View>(R.id.iv_insta).performClick()
        val instagram = shadowOf(collection).nextStartedActivity
        // The Instagram link is the saved one without /?__a=1, so .../p/collection/?__a=1 becomes
        // .../p/collection.
        assertEquals("com.instagram.android" to "https://www.instagram.com/p/collection", instagram.`package` to instagram.dataString)
        // With unresolved intents now failing, the same tap shows a toast instead.
        shadowOf(app).checkActivities(true)
        collection.findViewById<View>(R.id.iv_insta).performClick()
        assertEquals(app.getString(R.string.Failed_to_open_Instagram), ShadowToast.getTextOfLatestToast())
        collection.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(collection.isFinishing)

        rows[1].performClick()
        val player = Robolectric.buildActivity(PostViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val videoView = player.findViewById<VideoView>(R.id.video_view)
        assertEquals(View.VISIBLE, videoView.visibility)
        // The video view plays the saved URI unchanged.
        assertEquals(video, shadowOf(videoView).videoURIString)
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
    }

    @Test
    fun infoDialogOkClosesItAndRunsTheCallback() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var called = false
        // The lambda records that the callback ran.
        Alert.showInfoDialog(activity) { called = true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.dialog_info_ok_btn).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(called)
    }
}
