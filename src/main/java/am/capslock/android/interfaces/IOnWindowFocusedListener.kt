/*
 * Callback contract that passes a single String to onWindowFocused.
 */
package am.capslock.android.interfaces

interface IOnWindowFocusedListener {
    fun onWindowFocused(data: String)
}
