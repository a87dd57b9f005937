/*
 * Shows saved post history as a tappable list that opens each post in a detail screen.
 * onCreateView builds the adapter over the shared postsList and defers readPosts through a
 * Handler, so the list is filled after the view is returned. readPosts parses the stored JSON
 * entries and sorts them by timestamp. It keeps only entries with a post URL and at least one
 * valid URI, refills postsList, then notifies the adapter.
 */
package am.capslock.android.fragments

import am.adapters.PostsAdapter
import am.capslock.android.R
import am.capslock.android.Utils.SHARED_PREFERENCES
import am.capslock.android.activities.PostViewActivity
import am.capslock.android.interfaces.IRowClickListener
import am.capslock.android.models.PostHistorySort
import am.capslock.models.Post
import am.capslock.models.PostHistory
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import java.io.Serializable

class HistoryFragment : Fragment(), IRowClickListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var postAdapter: PostsAdapter
    private lateinit var cr: ContentResolver
    private lateinit var mimeTypeMap: MimeTypeMap
    /**
     * The adapter is given this same list, so readPosts changes it in place and then calls
     * notifyDataSetChanged.
     */
    private val postsList = mutableListOf<Post>()
    lateinit var mContext: Context

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_history, container, false)
        // Without a context nothing is set up and readPosts is never scheduled, so the lateinit
        // fields stay unset.
        context?.let {
            mContext = it
            progressBar = root.findViewById(R.id.progress)
            SHARED_PREFERENCES.loadLocale(mContext, mContext)
            cr = mContext.contentResolver
            mimeTypeMap = MimeTypeMap.getSingleton()
            postAdapter = PostsAdapter(mContext, postsList)
            setupRecyclerView(root, postAdapter)
            postAdapter.setRowClickListener(this)
            progressBar.visibility = View.VISIBLE
            // A Handler built with no looper uses this thread's looper, so readPosts runs in a
            // later message on the same thread, after the progress bar is shown.
            Handler().post {
                readPosts()
            }
        }

        return root
    }

    override fun onRowClick(post: Post) {
        val intent = Intent(activity, PostViewActivity::class.java)
        // The cast throws at runtime if Post does not implement Serializable.
        intent.putExtra("post", post as Serializable)
        activity?.startActivity(intent)
    }

    private fun setupRecyclerView(root: View,postsAdapter: PostsAdapter){
        val layoutManager= LinearLayoutManager(mContext)
        recyclerView = root.findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        // With reverseLayout, position 0 sits at the bottom, so the latest entry, which comes last
        // after the ascending sort, shows at the top.
        layoutManager.stackFromEnd = true
        layoutManager.reverseLayout = true
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = postAdapter
    }

    private fun readPosts() {
        var savedPosts = SHARED_PREFERENCES.getSavedPosts(mContext)
        val posts = arrayListOf<PostHistorySort>()
        val gson = GsonBuilder().create()
        // Cleared first so that a second call replaces the list instead of appending to it.
        postsList.clear()
        savedPosts.forEach {
            val post = gson.fromJson(it, PostHistory::class.java)
            posts.add(PostHistorySort(post.getTimestamp(), post));
        }
        // Sorts in ascending timestamp order through PostHistorySort.compareTo.
        posts.sort();
        posts.forEach {
            val postUrl = it.postHistory.getPostUrl()
            val uris = it.postHistory.getUris()
            if (postUrl != "" && uris.isNotEmpty()) {

                val postUris = arrayListOf<String>()
                uris.forEach { url ->
                    if (URLUtil.isValidUrl(url)) {
                        postUris.add(url)
                    }
                }


                if(postUris.size > 0) {
                    // A single valid URI keeps the stored type, while more become "collection";
                    // for example, two valid URIs out of three give "collection".
                    val type = if (postUris.size == 1) {
                        it.postHistory.getType()
                    } else {
                        "collection"
                    }

                    val profilePicUrl = it.postHistory.getProfilePicUrl()
                    val fullName = it.postHistory.getFullName()
                    val edgeMediaToCaption = it.postHistory.getEdgeMediaToCaption()

                    val post = Post(
                            postUrl,
                            postUris,
                            type,
                            profilePicUrl,
                            fullName,
                            edgeMediaToCaption)

                    postsList.add(post)
                }
            }
        }

        progressBar.visibility = View.GONE
        postAdapter.notifyDataSetChanged()
    }



}
