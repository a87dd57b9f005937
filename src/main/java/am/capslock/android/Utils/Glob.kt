/*
 * Process-wide object holding one mutable string, MY_LANG, initially its own name.
 */
package am.capslock.android.Utils

object Glob {
    var MY_LANG = "MY_LANG"
}
