/*
 * Full-screen viewer for one post, passed in the launching intent as a serializable "post" extra.
 * onCreate applies the saved language, hides the input and profile parts of the layout, and sets
 * up the buttons. onResume then enters full screen and shows the post as a video when its type is
 * "mp4", or as an image otherwise. Tapping the image cycles through the post's URIs, and the
 * Instagram button opens the post's page in the Instagram app.
 */
package am.capslock.android.activities

import am.capslock.android.R
import am.capslock.android.Utils.SHARED_PREFERENCES
import am.capslock.android.Utils.UrlUtls
import am.capslock.models.Post

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

class PostViewActivity : AppCompatActivity() {

    private lateinit var mContext: Context
    private var post: Post? = null
    private lateinit var mediaController: MediaController
    private lateinit var clipboardManager: ClipboardManager
    /**
     * Each of these view properties runs findViewById on every access, so they only work after
     * setContentView in onCreate.
     */
    private val et_url: View get() = findViewById(R.id.et_url)
    private val progress_bar_lay: View get() = findViewById(R.id.progress_bar_lay)
    private val profile_lay: View get() = findViewById(R.id.profile_lay)
    private val image_info_lay: View get() = findViewById(R.id.image_info_lay)
    private val video_view: VideoView get() = findViewById(R.id.video_view)
    private val image_view: ImageView get() = findViewById(R.id.image_view)
    private val iv_insta: View get() = findViewById(R.id.iv_insta)
    private val iv_back: View get() = findViewById(R.id.iv_back)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_view)

        mContext = this
        mediaController = MediaController(mContext)
        clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        /* load app language */
        SHARED_PREFERENCES.loadLocale(mContext, applicationContext)
        /* Setup layout */
        setupLayout()
        /* Setup btn listeners */
        setupBtnListners()

        /* Get post */
        val postObj = intent.getSerializableExtra("post")
        // A missing extra, or one of another type, leaves post null, and then onResume shows
        // nothing.
        post = if (postObj is Post) postObj else null
    }

    /*
    * Setup button click listeners
    * */
    private fun setupBtnListners() {
        iv_insta.setOnClickListener {
            openInstagram(post!!)
        }
        iv_back.setOnClickListener {
            finish()
        }
        // The click lambda captures this index, so it keeps its value between taps. It starts at 0
        // because showImage first shows the first URI.
        var currentIndex = 0
        image_view.setOnClickListener {
            // With three URIs, taps move the index to 1, then 2, then back to 0, so the images
            // loop.
            currentIndex++
            if (post != null && currentIndex == post?.getUris()?.size) {
                currentIndex = 0
            }
            val myImageView: ImageView? = findViewById(R.id.image_view)
            if (myImageView != null) {
                myImageView.setImageURI(Uri.parse(post!!.getUris()[currentIndex]))
            }
        }
    }

    /*
    * Open instagram if is installed
    * */
    private fun openInstagram(post: Post) {
        val uri: Uri = Uri.parse(UrlUtls.getInstagramPostUrl(post.getUrl()))
        val instaIntent = Intent(Intent.ACTION_VIEW, uri)
        // Because the intent targets the Instagram package, startActivity throws when that app is
        // absent. The catch shows a toast instead of letting another app handle the link.
        instaIntent.setPackage("com.instagram.android")
        try {
            startActivity(instaIntent)
        } catch (e: Exception) {
            Toast.makeText(
                mContext,
                getString(R.string.Failed_to_open_Instagram),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /*
    * Setup Layout
    * */
    private fun setupLayout() {
        et_url.visibility = View.GONE
        progress_bar_lay.visibility = View.GONE
        profile_lay.visibility = View.GONE
        image_info_lay.visibility = View.VISIBLE
    }

    /*
    * Show video
    * */
    private fun showVideo(post: Post) {
        try {
            video_view.visibility = View.VISIBLE
            // Only the first URI is played, and any failure while setting up playback shows a
            // toast instead of crashing.
            video_view.setVideoURI(Uri.parse(post.getUris().first()))
            video_view.setMediaController(mediaController)
            mediaController.setAnchorView(video_view)
            video_view.start()
        } catch (e: Exception) {
            Toast.makeText(
                mContext,
                getString(R.string.Failed_to_play_video),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /*
    * Show image
    * */
    private fun showImage(post: Post) {
        try {
            image_view.visibility = View.VISIBLE
            val uri = Uri.parse(post.getUris().first())
            image_view.setImageURI(uri)

            // The image_collections view marks posts with more than one URI. This method only ever
            // makes it visible and never hides it again.
            if (post.getUris().size > 1) {
                val myImageView: ImageView? = findViewById(R.id.image_collections)
                if (myImageView != null) {
                    myImageView.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            Toast.makeText(
                mContext,
                getString(R.string.Failed_to_show_image),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Full screen is set again on each resume, and the media is shown here instead of in
        // onCreate, so it reloads whenever the activity comes back to the foreground.
        fullScreen()
        post?.let {
            if (it.getType() == "mp4") showVideo(it) else showImage(it)
        }
    }

    /*
        * Full screen mode
        * */
    fun fullScreen() {
        // Any exception while setting the flags is ignored, and the normal system bars stay.
        try {
            // API 12 to 18 only hides the status bar, API 19 and up uses sticky immersive mode,
            // and below 12 nothing changes.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
                val v = this.window.decorView
                v.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // for new api versions.
                val decorView = window.decorView
                val uiOptions =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                decorView.systemUiVisibility = uiOptions
            }
        } catch (ignored: java.lang.Exception) {
        }
    }
}
