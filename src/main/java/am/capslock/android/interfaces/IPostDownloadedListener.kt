/*
 * Callback contract with one no-argument method, onPostDownloaded, for implementers.
 */
package am.capslock.android.interfaces

interface IPostDownloadedListener {
    fun onPostDownloaded();
}
