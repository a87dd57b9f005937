/*
 * Turns a copied Instagram post link into saved media files and shows the result. Clipboard text
 * is read once the view is laid out or the window gains focus, and storage permissions are checked
 * first. A valid post link is fetched through PostFetcher, and each media URL is queued with the
 * system DownloadManager. A Handler loop polls progress while a broadcast receiver collects
 * finished files, then records a history entry and shows the first file. The ID and URI lists are
 * shared per post: cleanUp empties them before a new post, and the completion check compares their
 * sizes.
 */
package am.capslock.android.fragments

import am.capslock.android.Network.PostFetcher
import am.capslock.android.R
import am.capslock.android.Utils.SHARED_PREFERENCES
import am.capslock.android.Utils.UrlUtls
import am.capslock.android.activities.MainActivity
import am.capslock.android.interfaces.IIntrAdsRequestListener
import am.capslock.android.interfaces.IOnWindowFocusedListener
import am.capslock.android.interfaces.IPostDownloadedListener
import am.capslock.models.PostHistory
import am.capslock.models.User
import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import pub.devrel.easypermissions.EasyPermissions

/**
 * Fragment that drives the whole flow. It receives clipboard text from MainActivity through
 * IOnWindowFocusedListener and permission results from EasyPermissions through
 * PermissionCallbacks.
 */
class InstagramFragment: Fragment(), IOnWindowFocusedListener,
    EasyPermissions.PermissionCallbacks {
    /**
     * Passed to EasyPermissions so the permission result can be matched to this request.
     */
    private val PERMISSIONS_REQUEST_CODE = 524
    /**
     * Set in onCreateView together with mActivity, before any handler that uses them can run.
     */
    private lateinit var mContext: Context
    private lateinit var mActivity: Activity
    private lateinit var imageView: ImageView
    private lateinit var profileImageView: ImageView
    private lateinit var usernameTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var videoView: VideoView
    private lateinit var clipboardManager: ClipboardManager
    private lateinit var progressBar: ProgressBar
    private lateinit var progressBarLay: RelativeLayout
    /**
     * Obtained in startDownloading, so it stays null until the first download; until then the
     * receiver returns early and progress queries yield no cursor.
     */
    private var downloadManager: DownloadManager? = null
    /**
     * IDs queued for the current post, or -1 when no manager was available; the receiver treats
     * the post as done when the URI count reaches this count.
     */
    private var mDownloadedFileIDs = ArrayList<Long>()
    /**
     * Content URIs of finished downloads, added in the order the broadcasts arrive; the image tap,
     * the locate button and a repeated link all read from this list.
     */
    private var downloadedUris = ArrayList<Uri>()
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, and the
     * polling runnable runs there.
     */
    private var handler = Handler()
    var currentUser: User? = null
    /**
     * Last polled percentage, used as the start value of the next progress animation.
     */
    var progressOld = 0
    /**
     * Guard so clipboard handling starts once per resume even though both the layout path and
     * onWindowFocused can trigger it. onResume clears it, and getClipboardText also clears it when
     * no text is available yet.
     */
    private var tag: Boolean = false
    private var iPostDownloadedListener: IPostDownloadedListener? = null
    private var iIntrAdsRequestListener: IIntrAdsRequestListener? = null
    /**
     * Text handed in by onWindowFocused, used when the clipboard has no primary clip.
     */
    private var clipboardData: String? = null
    /**
     * Normalized link of the post being downloaded; the receiver saves history only when it is not
     * blank.
     */
    private var postUrl: String = ""
    /**
     * Extension of the first finished file; "mp4" selects video display here and video replay in
     * handleClipboard.
     */
    private var ext: String? = null
    private lateinit var locateButton: MaterialButton
    private lateinit var openInstagramButton: MaterialButton
    private lateinit var howToView: ScrollView
    private lateinit var imageInfoLay: LinearLayout
    private lateinit var imageCollections: ImageView

    /**
     * Index into downloadedUris of the picture the image view shows.
     */
    var currentIndex: Int = 0
    /**
     * Limits interstitial ad requests to one per post; cleanUp and a completed download reset it.
     */
    private var adsRequested = false

    /**
     * Runs for each ACTION_DOWNLOAD_COMPLETE broadcast. An ID with no downloaded file gives a null
     * URI, so nothing is counted for it.
     */
    private val onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //Fetching the download id received with the broadcast
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val uri = downloadManager?.getUriForDownloadedFile(id) ?: return
            downloadedUris.add(uri)
            // Example: a carousel of three items queues three IDs, so only the third successful
            // broadcast runs this block.
            if (downloadedUris.size == mDownloadedFileIDs.size) {
                Toast.makeText(mContext, getString(R.string.Saved), Toast.LENGTH_SHORT)
                    .show()
                progressBarLay.visibility = View.GONE
                currentUser?.let { user ->
                    val gson: Gson = GsonBuilder().create()
                    val list = ArrayList<String>()
                    downloadedUris.forEach { u ->
                        list.add(u.toString())
                    }
                    //Set ext
                    ext = UrlUtls.getExtFromUri(mContext, downloadedUris.first()) ?: return
                    // The history record holds the extension, a millisecond timestamp, the post
                    // link, the owner's name and picture, every file URI and the caption.
                    val postHistoryJson = gson.toJson(
                        PostHistory(
                            ext!!,
                            System.currentTimeMillis(),
                            postUrl,
                            user.getFullName(),
                            user.getProfile_pic_url(),
                            list,
                            user.getEdgeMediaToCaption()
                        )
                    )
                    if (postUrl.isNotBlank()) {
                        SHARED_PREFERENCES.savePost(mContext, postHistoryJson)
                    }
                    if (ext.equals("mp4")) {
                        imageView.visibility = View.GONE
                        videoView.visibility = View.VISIBLE
                        setVideo(downloadedUris.first())
                    } else {
                        videoView.visibility = View.GONE
                        imageView.visibility = View.VISIBLE
                        imageView.setImageURI(downloadedUris.first())
                        // The collection marker is shown only for image posts with more than one
                        // file.
                        if (downloadedUris.size > 1) {
                            imageCollections.visibility = View.VISIBLE
                        }
                    }
                    locateButton.visibility = View.VISIBLE
                    iPostDownloadedListener?.onPostDownloaded()
                    // Lets the next post request an ad again.
                    adsRequested = false
                }

            }
        }
    }

    /**
     * Only the first trigger after a resume is handled; the text is kept as the fallback for
     * getClipboardText.
     */
    override fun onWindowFocused(data: String) {
        if (!tag) {
            tag = true
            clipboardData = data
            checkPermissionsAndStart()
        }
    }

    /**
     * Binds the views, wires the buttons and registers the download receiver, then starts the
     * clipboard check once layout is done. If the context, activity or clipboard service is
     * missing, the bare view is returned with none of this set up. Finally the fragment registers
     * itself with MainActivity for focus callbacks.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_instagram, container, false)
        // Initialize your views here
        mContext = context ?: return view
        mActivity = activity ?: return view
        clipboardManager =
            mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return view
        progressBarLay = view.findViewById(R.id.progress_bar_lay)
        imageView = view.findViewById(R.id.image_view)
        videoView = view.findViewById(R.id.video_view)
        profileImageView = view.findViewById(R.id.profile_image)
        usernameTextView = view.findViewById(R.id.username_tv)
        descriptionTextView = view.findViewById(R.id.description)
        progressBar = view.findViewById(R.id.progress_bar)
        locateButton = view.findViewById(R.id.btn_locate)
        openInstagramButton = view.findViewById(R.id.btn_open_instagram)
        howToView = view.findViewById(R.id.how_to)
        imageInfoLay = view.findViewById(R.id.image_info_lay)
        imageCollections = view.findViewById(R.id.image_collections)
        SHARED_PREFERENCES.loadLocale(mContext, mContext)
        setupBtnClickListeners()
        mActivity.registerReceiver(
            onDownloadComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
        if (view != null) {
            // Layout is complete when the view has been laid out and has no pending layout
            // request, so the check can run at once.
            if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                if (!tag) {
                    tag = true
                    checkPermissionsAndStart()
                }
            }
            else {
                view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removed on the first call so that later layout passes do not re-run the
                        // check.
                        view.removeOnLayoutChangeListener(this)
                        if (!tag) {
                            tag = true
                            checkPermissionsAndStart()
                        }
                    }
                })
            }
        }

        (activity as MainActivity).setIOnWindowFocusedListener(this)
        return view
    }

    private fun setupBtnClickListeners() {
        // Each tap steps through the downloaded files and wraps around. Example: with three URIs,
        // index 2 moves to 3, which resets to 0.
        imageView.setOnClickListener {
            currentIndex += 1
            if (currentIndex == downloadedUris.size) currentIndex = 0
            imageView.setImageURI(downloadedUris[currentIndex])
        }
        locateButton.setOnClickListener {
            try {
                val ext = UrlUtls.getExtFromUri(mContext, downloadedUris.first()) ?: return@setOnClickListener
                // Opens the system picker on the video collection for mp4 files and on the image
                // collection otherwise. A failure, such as no app handling the pick, is shown as a
                // toast.
                val viewType = if (ext == "mp4") {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                val intent = Intent(Intent.ACTION_PICK, viewType)
                startActivity(intent)
            }
            catch (e: Exception) {
                Toast.makeText(mContext, e.message, Toast.LENGTH_SHORT).show()
            }
        }
        openInstagramButton.setOnClickListener {
            val uri: Uri = Uri.parse("http://instagram.com/")
            val instaIntent = Intent(Intent.ACTION_VIEW, uri)
            // Restricting the intent to the Instagram package makes startActivity throw when the
            // app is absent, and that case shows the failure toast.
            instaIntent.setPackage("com.instagram.android")
            try {
                startActivity(instaIntent)
            }
            catch (e: Exception) {
                Toast.makeText(mContext, getString(R.string.Failed_to_open_Instagram), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Calls callback at most once with the parsed owner and media. A carousel wins over a video,
     * and a video wins over a single photo. If the post, its owner, the privacy flag, the username
     * or the profile picture is missing, an error is shown instead.
     */
    private fun getObjUrl(postUrl: String, callback: (User) -> Unit) {
        // Call the function to make the URL request and get the post model
        val postFetcher = PostFetcher()
        postFetcher.makeUrlRequest(mContext, postUrl) { jsonObject, errMsg, isPrivate ->
            if (jsonObject == null || jsonObject.graphql?.shortcode_media == null || jsonObject.graphql?.shortcode_media?.owner?.is_private == null || jsonObject.graphql?.shortcode_media?.owner?.username == null || jsonObject.graphql?.shortcode_media?.owner?.profile_pic_url == null) {
                // The fetcher's private flag picks the field error; any other failure shows its
                // message as a toast on the UI thread.
                if (isPrivate) {
                    setTextErr(
                        null,
                        getString(R.string.Private_account_post)
                    )
                }
                else {
                    mActivity.runOnUiThread {
                        Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show()
                    }
                }
                return@makeUrlRequest
            }
            var user: User
            val shortcodeMedia = jsonObject.graphql?.shortcode_media!!
            val isPrivateAccount = shortcodeMedia.owner?.is_private!!
            val username = shortcodeMedia.owner?.username!!
            val profilePicUrl = shortcodeMedia.owner?.profile_pic_url!!
            val objUrls = ArrayList<String>()
            // Caption is the first caption edge's text, or an empty string when any part is
            // absent.
            val desc = jsonObject.graphql?.shortcode_media?.edge_media_to_caption?.edges?.let {
                it.firstOrNull()?.node?.text ?: ""
            } ?: ""
            // It's a collection of photos or videos
            shortcodeMedia.edge_sidecar_to_children?.edges?.let {
                // An empty child list falls through to the video and photo checks. Children
                // without a display URL are skipped, so three children with URLs give three
                // entries.
                if (it.isNotEmpty()) {
                    for (objUrl in it) {
                        objUrl?.node?.display_url?.let { x ->
                            objUrls.add(x)
                        }
                    }
                    user = User(isPrivateAccount, username, profilePicUrl, objUrls, desc)
                    callback(user)
                    return@makeUrlRequest
                }
            }
            // It's a video
            shortcodeMedia.video_url?.let {
                objUrls.add(it)
                user = User(isPrivateAccount, username, profilePicUrl, objUrls, desc)
                callback(user)
                return@makeUrlRequest
            }
            // It's a photo
            shortcodeMedia.display_url?.let {
                objUrls.add(it)
                user = User(isPrivateAccount, username, profilePicUrl, objUrls, desc)
                callback(user)
                return@makeUrlRequest
            }
        }
    }

    /**
     * Each call queues one file into Downloads/CapsLock, named with the current milliseconds and
     * the extension taken from the URL, and appends the returned ID. Any exception while building
     * or queuing the request is shown as an invalid URL error.
     */
    private fun startDownloading(url: String) {
        try {
            downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            val uri: Uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
            request.setMimeType(UrlUtls.getMimeFromUrl(url))
            request.setTitle(getString(R.string.Download))
            request.setDescription(getString(R.string.Downloading_files))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val ext = UrlUtls.getExtFromUrl(url)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "/CapsLock/" + System.currentTimeMillis() + "." + ext
            )
            val downloadId = downloadManager?.enqueue(request) ?: -1L
            mDownloadedFileIDs.add(downloadId)
        }
        catch (e: Exception) {
            setTextErr(null, getString(R.string.Invalid_URL))
        }
    }

    /**
     * Returns the percentage downloaded for one id. A total of -1 means the size is not yet known,
     * and then 0 is returned. Example: 512 of 2048 bytes gives 25. A failed download counts as
     * 100, since nothing more arrives for it.
     */
    private fun getDownloadProgress(fileId: Long): Int {
        val query = DownloadManager.Query().setFilterById(fileId)
        val cursor = downloadManager?.query(query)
        var progress = 0
        // Get information about the ongoing download
        if (cursor != null && cursor.moveToFirst()) {
            val totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val progressIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)

            val totalSize = cursor.getInt(totalSizeIndex)
            val bytesDownloadedSoFar = cursor.getInt(progressIndex)

            // Calculate the progress percentage
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                progress = 100
            } else if (totalSize != -1) {
                progress = ((bytesDownloadedSoFar * 100.0) / totalSize).toInt()
            }
        }
        cursor?.close()
        return progress
    }

    /**
     * Averages the per-file percentages with integer division; it is only called from the polling
     * runnable once the ID list is non-empty. Example: 100 and 45 give 72.
     */
    private fun getDownloadProgress(fileIds: ArrayList<Long>): Int {
        var progressSum = 0
        for (fileId in fileIds) {
            progressSum += getDownloadProgress(fileId)
        }
        return progressSum / fileIds.count()
    }

    /**
     * Polls once a second while no ID is queued yet and every 300 ms while the average is under
     * 100. At 100 it hides the progress overlay and stops re-posting. Each step animates the bar
     * from the previous value.
     */
    private fun listenToDownloadProgress() {
        // Declared as a nullable var first so the lambda can re-post itself.
        var runnable: Runnable? = null
        runnable = Runnable {
            if (mDownloadedFileIDs.size == 0) {
                handler.postDelayed(runnable!!, 1000)
            } else {
                val p = getDownloadProgress(mDownloadedFileIDs)
                progressBar.progress = p
                // Animate the progress update
                val animation = ObjectAnimator.ofInt(progressBar, "progress", progressOld, p)
                animation.duration = 300
                animation.interpolator = DecelerateInterpolator()
                animation.start()
                if (p < 100) {
                    handler.postDelayed(runnable!!, 300)
                    // Only updated while polling continues, so it holds the start value for the
                    // next animation.
                    progressOld = p
                } else {
                    progressBarLay.visibility = View.GONE
                }
            }
        }
        handler.post(runnable)
    }


    /**
     * Loads the URI, attaches playback controls anchored to the video view and puts its surface
     * above the window; any exception becomes a toast.
     */
    private fun setVideo(videoUri: Uri) {
        try {
            videoView.setVideoURI(videoUri)
            val mediaController = MediaController(mContext)
            videoView.setMediaController(mediaController)
            mediaController.setAnchorView(requireView().findViewById<VideoView>(R.id.video_view))
            videoView.setZOrderOnTop(true)
        }
        catch (e: java.lang.Exception) {
            Toast.makeText(
                mContext,
                getString(R.string.Failed_to_load_video),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    fun playVideo() {
        try {
            videoView.start()
        }
        catch (e: java.lang.Exception) {
            Toast.makeText(
                mContext,
                getString(R.string.Failed_to_load_video),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * Returns the trimmed text of the first clip item. With no clip, it falls back to the text
     * passed in through onWindowFocused; with neither, as before the window has focus, it yields
     * an empty string and frees tag for the check on focus. Any exception is shown as a toast and
     * yields an empty string.
     */
    private fun getClipboardText(): String {
        return try {

            val data = clipboardManager.primaryClip
            if (data != null) {
                val item = data.getItemAt(0)
                // Only the first item is read; toString turns a null text into the string "null".
                item?.text.toString().trim()
            }
            else {
                if (clipboardData == null) tag = false
                clipboardData ?: ""
            }
        }
        catch (e: Exception) {
            Toast.makeText(mContext, e.message, Toast.LENGTH_SHORT).show()
            ""
        }
    }

    private fun isInstagramURL(url: String): Boolean {
        val pattern = Regex("^https://www\\.instagram\\.com/.+")
        return pattern.matches(url)
    }

    /**
     * A non-null txt fills the URL field and hides the keyboard a second later. A non-null err
     * shows it on the field, and null clears any error.
     */
    internal fun setTextErr(txt: String?, err: String?) {
        if (txt != null) {
            requireView().findViewById<TextInputLayout>(R.id.et_url).editText?.setText(txt)
            Handler().postDelayed({
                hideKeyboard()
            }, 1000)
        }
        if (err != null) {
            requireView().findViewById<TextInputLayout>(R.id.et_url).isErrorEnabled = true
            requireView().findViewById<TextInputLayout>(R.id.et_url).error = err
        } else {
            requireView().findViewById<TextInputLayout>(R.id.et_url).isErrorEnabled = false
            requireView().findViewById<TextInputLayout>(R.id.et_url).error = null
        }
    }
    /**
     * Handles the text in four ways. Blank text shows the how-to. A saved post replays its video
     * if files are still loaded, or shows an already-saved error otherwise. A new Instagram link
     * resets the screen and starts fetching. Any other text resets the screen and shows the
     * how-to, with an unsupported-site error when it looks like a web URL.
     */
    private fun handleClipboard() {
        val clipboardText = getClipboardText()
        if (clipboardText.isNotBlank()) {
            if (isInstagramURL(clipboardText)) {
                setTextErr(clipboardText, null)
                // The normalized link is what the history lookup uses and what gets fetched.
                val postUrl = UrlUtls.refactorInstagramUrl(clipboardText)
                if (SHARED_PREFERENCES.isSavedPost(
                        mContext,
                        postUrl
                    )
                ) {
                    if (downloadedUris.size>0) {
                        if (ext == "mp4") {
                            setVideo(downloadedUris.first())
                            playVideo()
                        }
                    }
                    else {
                        setTextErr(
                            clipboardText,
                            getString(R.string.Post_already_saved_check_Histor)
                        )
                    }
                }
                else {
                    // Must run before new downloads are queued, so the receiver compares counts
                    // for this post only.
                    cleanUp()
                    // Show ads
                    if (!adsRequested) {
                        adsRequested = true
                        iIntrAdsRequestListener?.onIntrAdsRequested()
                    }
                    getObjUrl(
                        postUrl
                    ) { u ->
                        currentUser = u
                        if (u.isPrivate()) {
                            setTextErr(
                                clipboardText,
                                getString(R.string.Private_account_post)
                            )
                        } else {
                            if (u.getObjUrls().size != 0) {
                                // Recorded only when there are files to fetch, so the receiver
                                // saves history only for posts with media.
                                this.postUrl = postUrl
                                for (url in u.getObjUrls()) {
                                    startDownloading(url)
                                }
                                // Polling starts after every URL is enqueued, and only if one
                                // was; until then the progress runnable keeps waiting.
                                if (mDownloadedFileIDs.isNotEmpty()) {
                                    listenToDownloadProgress()
                                    progressBarLay.visibility = View.VISIBLE
                                }
                                showImageInfoLay()
                            } else {
                                setTextErr(null, getString(R.string.Invalid_URL))
                                showHowTo()
                            }
                        }
                        // Owner details are filled in for private posts too, since this runs after
                        // either branch.
                        Glide.with(mContext).load(Uri.parse(u.getProfile_pic_url())).into(
                            profileImageView
                        )
                        usernameTextView.text = u.getFullName()
                        descriptionTextView.text = u.getEdgeMediaToCaption()
                    }
                }
            }
            else {
                try {
                    if (Patterns.WEB_URL.matcher(clipboardText).matches()) {
                        setTextErr(
                            clipboardText, getString(
                                R.string.Only_Instagram_is_supported
                            )
                        )
                    }
                }
                catch (e: Exception) {
                    setTextErr(
                        clipboardText, getString(
                            R.string.Only_Instagram_is_supported
                        )
                    )
                }
                cleanUp()
                showHowTo()
            }
        } else {
            showHowTo()
        }
    }

    /**
     * Resets every piece of per-post state and hides the media, progress and locate views.
     */
    private fun cleanUp() {
        Log.d("MA::ads", "cleanUp()")
        mDownloadedFileIDs.clear()
        downloadedUris.clear()
        currentIndex = 0
        progressOld = 0
        progressBar.progress = 0
        progressBarLay.visibility = View.GONE
        imageView.visibility = View.GONE
        imageCollections.visibility = View.GONE
        videoView.visibility = View.GONE
        locateButton.visibility = View.GONE
        profileImageView.setImageBitmap(null)
        usernameTextView.text = null
        descriptionTextView.text = null
        ext = null
        adsRequested = false
    }

    override fun onResume() {
        super.onResume()
        // Allows the next layout or focus event to trigger the clipboard check again.
        tag = false
    }

    override fun onPause() {
        super.onPause()
        Log.d("MA::ads", "onPause()-1")
        // If no ad was requested for the current post, leaving the screen requests one.
        if (!adsRequested) {
            adsRequested = true
            Log.d("MA::ads", "onPause()-2")
            iIntrAdsRequestListener?.onIntrAdsRequested()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreateView.
        mActivity.unregisterReceiver(onDownloadComplete)
    }

    private fun showHowTo() {
        imageInfoLay.visibility = View.GONE
        howToView.visibility = View.VISIBLE
    }

    private fun showImageInfoLay() {
        howToView.visibility = View.GONE
        imageInfoLay.visibility = View.VISIBLE
    }

    /**
     * Storage permissions must be held before any file is queued; otherwise they are requested and
     * the check resumes from onPermissionsGranted.
     */
    private fun checkPermissionsAndStart() {
        if (hasPermissions()) {
            // Permissions are already granted, handle the clipboard content
            handleClipboard()
        }
        else {
            // Request the permissions
            requestPermissions()
        }
    }

    /**
     * Both read and write external storage must be granted.
     */
    private fun hasPermissions(): Boolean {
        return EasyPermissions.hasPermissions(
            mContext, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    private fun requestPermissions() {
        EasyPermissions.requestPermissions(
            this,
            getString(R.string.Permissions_needed_to_save_photos_and_videos),
            PERMISSIONS_REQUEST_CODE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * A denial asks again with the same rationale, unless the permissions are denied for good.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Handle permission denied
        if (!EasyPermissions.somePermissionPermanentlyDenied(this, perms)) requestPermissions()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Handle permission granted
        handleClipboard()
    }

    /**
     * Notified from the receiver after a post's files are all saved and shown.
     */
    fun setPostDownloadedListener(iPostDownloadedListener: IPostDownloadedListener) {
        this.iPostDownloadedListener = iPostDownloadedListener
    }

    /**
     * Notified when an interstitial ad should be shown, at most once per post.
     */
    fun setIntrAdsRequestListener(iIntrAdsRequestListener: IIntrAdsRequestListener) {
        this.iIntrAdsRequestListener = iIntrAdsRequestListener
    }

    fun hideKeyboard() {
        try {
            val view: View? = activity?.findViewById(android.R.id.content)
            val imm: InputMethodManager =
                mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the window token of the activity's content view; any exception is ignored.
            imm.hideSoftInputFromWindow(view?.windowToken, 0)

        }
        catch (e: Exception) {
        }
    }

}
