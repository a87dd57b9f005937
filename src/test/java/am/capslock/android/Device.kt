package am.capslock.android

import am.capslock.android.activities.MainActivity
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import stubs.InstagramStandIn
import java.io.File
import java.net.URL
import java.nio.file.Files

/**
 * What Android itself does on a phone and Robolectric does not (shared/jobs.md): the clipboard,
 * granting storage permissions and the download manager's work. Posts are served by the Instagram
 * stand-in, started once per JVM.
 */
object Device {
    /** The Instagram stand-in's posts; the stand-in starts with their first use. */
    val posts: File by lazy { Files.createTempDirectory("posts").toFile().also { InstagramStandIn(it) } }
    private val downloads = HashMap<Long, File>()

    /** Adds a post to the stand-in and returns its link; media such as "1.png", "2.png" or "1.mp4". */
    fun post(code: String, vararg media: String, private: Boolean = false): String {
        val dir = File(posts, code).apply { mkdirs() }
        File(dir, "post.properties").writeText("username=user_$code\nprivate=$private\ncaption=Caption of $code\n")
        val png = File("stubs/sample/Sample2Photos/1.png")
        png.copyTo(File(dir, "profile.png"), true)
        media.forEach { if (it.endsWith(".mp4")) File(dir, it).writeBytes(ByteArray(64)) else png.copyTo(File(dir, it), true) }
        return "https://www.instagram.com/p/$code/"
    }

    fun copyLink(context: Context, link: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("link", link))
    }

    fun grantStorage(app: Application) =
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Launches MainActivity with no clip to read, as on Android 10 and later before the window has
     * focus, and, unless told not to, storage granted.
     */
    fun launch(grant: Boolean = true): ActivityController<MainActivity> {
        (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).clearPrimaryClip()
        if (grant) grantStorage(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The user copies a post's link in another app and comes back: the window regains focus. */
    fun copyLinkAndReturn(controller: ActivityController<out Activity>, link: String) {
        copyLink(controller.get(), link)
        controller.pause().resume()
        controller.get().onWindowFocusChanged(true)
    }

    /**
     * Runs the main looper's tasks one at a time until [done] or 10 s pass, as PostFetcher answers
     * from another thread. One at a time: Robolectric's download cursor answers 0 for the sizes,
     * so once a download is enqueued the fragment polls and animates its progress for ever, and
     * each frame moves the clock: a looper that idles wholly would never stop.
     */
    fun waitFor(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }

    /** The user copies [link] and comes back; the download manager then downloads its files. */
    fun download(controller: ActivityController<out Activity>, link: String) {
        val enqueued = requestCount(controller.get())
        copyLinkAndReturn(controller, link)
        waitFor { requestCount(controller.get()) > enqueued }
        finishDownloads(controller.get())
    }

    fun requestCount(context: Context) = shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount

    /**
     * The download manager's part: fetches each enqueued file not finished yet from the stand-in
     * into its destination, marks it successful, serves it through the "downloads" provider and
     * broadcasts its completion, straight to the registered receivers (see [waitFor]).
     */
    fun finishDownloads(context: Context) {
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        listOf("png" to "image/png", "jpg" to "image/jpeg", "mp4" to "video/mp4").forEach { (ext, mime) ->
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(ext, mime)
        }
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "downloads")
        val ids = (0 until manager.requestCount.toLong()).filter { shadowOf(manager.getRequest(it)).status != DownloadManager.STATUS_SUCCESSFUL }
        for (id in ids) {
            val request = shadowOf(manager.getRequest(id))
            val file = File(request.destination.path!!).apply { parentFile!!.mkdirs() }
            file.writeBytes(URL(request.uri.toString()).readBytes())
            downloads[id] = file
            request.status = DownloadManager.STATUS_SUCCESSFUL
        }
        val receivers = shadowOf(context.applicationContext as Application).registeredReceivers
            .filter { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        for (id in ids) receivers.forEach {
            it.broadcastReceiver.onReceive(context, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
    }

    /** The download manager, keeping each cursor it answers with so that a test sees it closed. */
    @Implements(DownloadManager::class)
    class CursorKeepingDownloadManager : ShadowDownloadManager() {
        @Implementation
        override fun query(query: DownloadManager.Query): Cursor = super.query(query).also { cursors += it }
    }
    val cursors = mutableListOf<Cursor>()

    class DownloadsProvider : ContentProvider() {
        private fun file(uri: Uri) = downloads.getValue(uri.lastPathSegment!!.toLong())
        override fun getType(uri: Uri) = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension)
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
