/*
 * Account fields of a ShortcodeMedia: username, private flag and picture URL, all nullable.
 */
package am.capslock.android.Network

class Owner(val username: String?, val is_private: Boolean?, val profile_pic_url: String?)
