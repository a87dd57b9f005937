/*
 * Drives whole downloads through Device: launch MainActivity, copy a link and return, then wait on
 * the main looper for PostFetcher's answer and the download manager's requests. It then finishes
 * the downloads and checks the saved history entry, the media shown, toasts and error texts. The
 * static MainActivity.adsSettings outlives a test, so each test starts from default settings.
 * Error paths and the storage permission flow run the same way, with the device's answers set by
 * hand.
 */
package am.capslock.android

import am.capslock.android.Utils.SHARED_PREFERENCES
import am.capslock.android.activities.MainActivity
import am.capslock.android.fragments.InstagramFragment
import am.capslock.android.models.AdsSttngs
import am.capslock.models.PostHistory
import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    @Before
    fun resetAdsSettings() {
        MainActivity.adsSettings = AdsSttngs()
    }

    /**
     * Launches with storage granted, downloads the post at link and returns the activity for
     * checks.
     */
    private fun download(link: String): MainActivity {
        val controller = Device.launch()
        Device.download(controller, link)
        return controller.get()
    }

    /**
     * Parses every saved post and picks the one whose link holds /code/; single fails if none or
     * more than one match.
     */
    private fun savedPost(activity: MainActivity, code: String) = SHARED_PREFERENCES.getSavedPosts(activity)
        .map { Gson().fromJson(it, PostHistory::class.java) }.single { it.getPostUrl().contains("/$code/") }

    @Test
    fun twoImagePostIsSavedShownAndCycled() {
        // A three-image post tapped to its third file comes first: the next post cycles from its own first file.
        // Its link, copied before the window first gains focus, is read then, after layout found no clip.
        val controller = Device.launch()
        Device.copyLink(controller.get(), Device.post("ThreeImages", "1.png", "2.png", "3.png"))
        controller.get().onWindowFocusChanged(true)
        // Three images give three download requests, numbered 0 to 2.
        Device.waitFor { Device.requestCount(controller.get()) == 3 }
        assertEquals(3, Device.requestCount(controller.get()))
        Device.finishDownloads(controller.get())
        val image = controller.get().findViewById<ImageView>(R.id.image_view)
        // Two clicks move the three-image post from its first file to its third.
        repeat(2) { image.performClick() }
        Device.download(controller, Device.post("TwoImages", "1.png", "2.png"))
        val activity = controller.get()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        val saved = savedPost(activity, "TwoImages")
        // The saved link is the copied one with ?__a=1 added.
        assertEquals("https://www.instagram.com/p/TwoImages/?__a=1", saved.getPostUrl())
        // Download ids continue after the first post's 0 to 2, so the two images get 3 and 4, and
        // each URI ends in its id.
        assertEquals(listOf("content://downloads/all_downloads/3", "content://downloads/all_downloads/4"), saved.getUris())
        assertEquals(listOf("png", "user_TwoImages", "Caption of TwoImages"), listOf(saved.getType(), saved.getFullName(), saved.getEdgeMediaToCaption()))
        assertEquals("user_TwoImages", activity.findViewById<TextView>(R.id.username_tv).text.toString())
        assertEquals("Caption of TwoImages", activity.findViewById<TextView>(R.id.description).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.image_collections).visibility)
        // The image view keeps its content URI in the private field mUri. It is read here to see
        // which file is shown: the first, not the third one left over from the earlier post.
        assertEquals(Uri.parse(saved.getUris()[0]), ReflectionHelpers.getField(image, "mUri"))
        image.performClick()
        assertEquals(Uri.parse(saved.getUris()[1]), ReflectionHelpers.getField(image, "mUri"))
        // Each finished post counts once, so two posts give two downloads.
        assertEquals(2L, SHARED_PREFERENCES.getDownloadCount(activity))
    }

    @Test
    fun videoPostIsSavedAndPlaysWhenNoAdIsLoaded() {
        // With AdMob as the only ad source and no ad loaded, the video view replaces the image
        // view and starts playing.
        MainActivity.adsSettings = AdsSttngs(adMobOnly = true)
        val activity = download(Device.post("Video", "1.mp4"))
        assertEquals("mp4", savedPost(activity, "Video").getType())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.image_view).visibility)
        val video = activity.findViewById<VideoView>(R.id.video_view)
        assertEquals(View.VISIBLE, video.visibility)
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
    }

    @Test
    fun locateOpensTheGalleryOfThePostsMediaType() {
        val activity = download(Device.post("Located", "1.mp4"))
        val locate = activity.findViewById<View>(R.id.btn_locate)
        assertEquals(View.VISIBLE, locate.visibility)
        locate.performClick()
        val pick = shadowOf(activity).nextStartedActivity
        // An mp4 post opens the picker on the external video collection.
        assertEquals(Intent.ACTION_PICK to MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.action to pick.data)
    }

    @Test
    fun openInstagramOpensTheAppOrToasts() {
        val activity = Device.launch().get()
        val button = activity.findViewById<View>(R.id.btn_open_instagram)
        button.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.instagram.android" to "http://instagram.com/", intent.`package` to intent.dataString)
        // From here on, Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, so the second click takes the failure path and shows a toast.
        shadowOf(activity.application).checkActivities(true)
        button.performClick()
        assertEquals(activity.getString(R.string.Failed_to_open_Instagram), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The shadow records every cursor the download manager answers with, for the closing check at
     * the end.
     */
    @Test
    @Config(shadows = [Device.CursorKeepingDownloadManager::class])
    fun errorPathsShowTheirMessages() {
        val app = RuntimeEnvironment.getApplication()
        SHARED_PREFERENCES.savePost(app, Gson().toJson(PostHistory("png", 1, "https://www.instagram.com/p/Saved/?__a=1", "u", "p", arrayListOf("content://downloads/all_downloads/9"), "c")))
        val controller = Device.launch()
        val field = controller.get().findViewById<TextInputLayout>(R.id.et_url)
        Device.copyLinkAndReturn(controller, "https://example.com/page")
        // The error is already set when copyLinkAndReturn returns, with no wait.
        assertEquals(app.getString(R.string.Only_Instagram_is_supported), field.error)
        Device.copyLinkAndReturn(controller, Device.post("Private", "1.png", private = true))
        // The private flag comes from the fetched post, so this error appears only after
        // PostFetcher answers.
        Device.waitFor { field.error != null }
        assertEquals(app.getString(R.string.Private_account_post), field.error)
        Device.copyLinkAndReturn(controller, "https://www.instagram.com/p/Saved/")
        assertEquals(app.getString(R.string.Post_already_saved_check_Histor), field.error)
        Device.copyLinkAndReturn(controller, "https://www.instagram.com/p/Unknown/")
        Device.waitFor { ShadowToast.getTextOfLatestToast() != null }
        // A code with no post makes the fetch fail: it shows a toast, and no download is enqueued.
        assertEquals(app.getString(R.string.Something_went_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals(0, Device.requestCount(controller.get()))
        // A download that fails ends the progress
        Device.copyLinkAndReturn(controller, Device.post("Failing", "1.png"))
        Device.waitFor { Device.requestCount(controller.get()) > 0 }
        // Marks the only request as failed, as the download manager would; the fragment's polling
        // then hides the progress.
        shadowOf(shadowOf(controller.get().getSystemService(DownloadManager::class.java)).getRequest(0)).status = DownloadManager.STATUS_FAILED
        val progress = controller.get().findViewById<View>(R.id.progress_bar_lay)
        Device.waitFor { progress.visibility == View.GONE }
        assertEquals(View.GONE, progress.visibility)
        // Every cursor the fragment queried while polling has been closed.
        assertTrue(Device.cursors.isNotEmpty() && Device.cursors.all { it.isClosed })
    }

    @Test
    fun deniedStorageIsAskedAgainAndGrantedHandlesTheClipboard() {
        // Launched without storage, the activity asks for both permissions in one request.
        val activity = Device.launch(grant = false).get()
        Device.copyLink(activity, Device.post("Permission", "1.png"))
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as InstagramFragment
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(perms.toList(), asked.requestedPermissions.toList())
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        // The device's part: after a plain denial Android offers the rationale, after "Don't ask again" not
        val rationale = { show: Boolean -> perms.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, show) } }
        // A plain denial, with the rationale allowed, shows the dialog that explains why storage
        // is needed.
        rationale(true)
        fragment.onRequestPermissionsResult(524, perms, denied)
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.Permissions_needed_to_save_photos_and_videos), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        rationale(false)
        fragment.onRequestPermissionsResult(524, perms, denied)
        ShadowLooper.idleMainLooper()
        // After "Don't ask again" no new request is made: the last request is still the first one.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
        Device.grantStorage(activity.application)
        // Once storage is granted, the link already on the clipboard is handled, and its one image
        // gives one request.
        fragment.onRequestPermissionsResult(524, perms, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        Device.waitFor { Device.requestCount(activity) > 0 }
        assertEquals(1, Device.requestCount(activity))
    }
}
