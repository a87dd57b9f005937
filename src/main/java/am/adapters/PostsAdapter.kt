/*
 * Shows Post items as item_post rows in a RecyclerView and forwards row taps to an optional
 * IRowClickListener. For a post with at least one URI, onBindViewHolder hops through a one-shot
 * HandlerThread back to the main looper. As a result, the avatar, username, description, type
 * badge and first image are set after the bind call returns, and a post with no URIs gets no view
 * updates.
 */
package am.adapters

import am.capslock.android.R
import am.capslock.android.interfaces.IRowClickListener
import am.capslock.models.Post
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

class PostsAdapter(var mContext: Context?, var mPosts: List<Post>) : RecyclerView.Adapter<PostsAdapter.ViewHolder>() {
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_post, parent, false)
        return ViewHolder(view)
    }
    
    override fun getItemCount(): Int {
        return mPosts.size
    }

    /**
     * Stays null until setRowClickListener is called, so taps before then do nothing because of
     * the safe call in onBindViewHolder.
     */
    internal var iRowClickListner: IRowClickListener? = null
    fun setRowClickListener(iRowClickListener: IRowClickListener) {
        iRowClickListner = iRowClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mPost = mPosts[position]
        // The background runnable only re-posts to the main looper, and quitSafely right after
        // still lets that already-queued runnable run before the thread's loop ends.
        if (mPost.getUris().isNotEmpty()) {
            // Initialize a new HandlerThread instance
            val handlerThread = HandlerThread("HANDLER_THREAD_NAME")

            // Start the HandlerThread to process a new thread message loop
            handlerThread.start()

            // Initialize a new handler
            val handler = Handler(handlerThread.looper)

            // Post a new message to the message queue of the HandlerThread
            handler.post{
                // Update the views on the main thread
                Handler(Looper.getMainLooper()).post {
                    val video_view_holder = holder.itemView.findViewById<ImageView>(R.id.video_view)
                    val play_video_view_holder = holder.itemView.findViewById<ImageView>(R.id.videocam)
                    val is_post_have_many = holder.itemView.findViewById<ImageView>(R.id.collections)
                    val description = holder.itemView.findViewById<TextView>(R.id.description)
                    val profile = holder.itemView.findViewById<CircleImageView>(R.id.image_profile)
                    val username = holder.itemView.findViewById<TextView>(R.id.username)
                    // mContext must be non-null by the time this runs, or the !! throws on the
                    // main thread.
                    Glide.with(mContext!!).load(Uri.parse(mPost.getProfileImageUrl())).into(profile)
                    username.text = mPost.getUsername()
                    description.text = mPost.getDescription()
                    // Type mp4 shows the videocam icon and collection shows the collections icon;
                    // any other type changes neither.
                    if (mPost.getType() == "mp4") play_video_view_holder.visibility = View.VISIBLE else if (mPost.getType() == "collection") is_post_have_many.visibility = View.VISIBLE
                    // Only the first URI is loaded, even for a collection.
                    Glide.with(mContext!!).load(Uri.parse(mPost.getUris()[0])).into(video_view_holder)
                }
            }
            // Ends the thread once the posted message has run
            handlerThread.quitSafely()
        }

        // Set on every bind so the lambda captures this position's post, including posts with no
        // URIs.
        holder.itemView.setOnClickListener {
            iRowClickListner?.onRowClick(mPost)
        }
    }
}
