/*
 * Callback contract; HistoryFragment implements it to receive the tapped Post.
 */
package am.capslock.android.interfaces

import am.capslock.models.Post

interface IRowClickListener {
    fun onRowClick(post: Post);
}
