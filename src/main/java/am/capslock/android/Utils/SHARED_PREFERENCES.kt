/*
 * Stores app state in two private SharedPreferences files: "PREFS" holds a download counter, and
 * "local_variables" holds the saved posts as a string set plus free-form string values such as the
 * chosen language. The saved-post helpers build on getSavedPosts. The locale helpers chain
 * loadLocale to getLocale to setLocale, which saves the language back under Glob.MY_LANG through
 * saveIntoDeviceStorage. Each call opens the preferences by name, so the object keeps no state of
 * its own.
 */
package am.capslock.android.Utils

import am.capslock.models.PostHistory

import android.content.Context
import android.content.res.Configuration
import android.os.Build

import com.google.gson.GsonBuilder

import java.util.Locale

object SHARED_PREFERENCES {

    fun getDownloadCount(context: Context): Long {
        val sp = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        return sp.getLong("download_count", 0)
    }

    fun saveDownloadCount(context: Context, count: Long) {
        val sp = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        sp.edit().putLong("download_count", count).apply()
    }

    /**
     * Reads the stored count and writes it back plus one, so 4 becomes 5 and an unset counter
     * becomes 1.
     */
    fun incrDownloadCount(context: Context) {
        val count = getDownloadCount(context) + 1
        saveDownloadCount(context, count)
    }

    /**
     * A missing "saved_posts" set makes the !! throw, and the catch turns that into an empty list.
     * The result is a new list, so changing it does not touch storage until savePost writes it
     * back.
     */
    fun getSavedPosts(context: Context): ArrayList<String> {
        val posts = ArrayList<String>()
        return try {
            posts.addAll(
                context.getSharedPreferences("local_variables", Context.MODE_PRIVATE)
                    .getStringSet("saved_posts", null)!!
            )
            posts
        } catch (e: Exception) {
            posts
        }
    }

    /**
     * Parses each stored entry as JSON into PostHistory and compares it by post URL. An entry that
     * fails to parse makes the whole check return false, even if a later entry would match.
     */
    fun isSavedPost(context: Context, postUrl: String): Boolean {
        try {
            val posts = getSavedPosts(context)
            val gson = GsonBuilder().create()
            for (postItem in posts) {
                val post = gson.fromJson(postItem, PostHistory::class.java)
                if (post.getPostUrl().equals(postUrl))
                    return true
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * The list is turned into a set before it is stored, so saving the same string twice keeps a
     * single copy.
     */
    fun savePost(context: Context, post: String) {
        val sp = context.getSharedPreferences("local_variables", Context.MODE_PRIVATE)
        val editor = sp.edit()
        val posts = getSavedPosts(context)
        posts.add(post)
        editor.putStringSet("saved_posts", posts.toSet()).apply()
    }

    /*
    * delete value from local_variables shared preferences
    * */
    fun removeKeyValeFromDeviceStorage(context: Context, key: String) {
        val sp = context.getSharedPreferences(
            "local_variables",
            Context.MODE_PRIVATE
        )
        val editor = sp.edit()
        editor.remove(key)
        editor.apply()
    }

    /*
    * save values into local_variables shared preferences
    * */
    fun saveIntoDeviceStorage(context: Context, keyValue: HashMap<String, String>) {
        val sp = context.getSharedPreferences(
            "local_variables",
            Context.MODE_PRIVATE
        )
        val editor = sp.edit()
        for ((key, value) in keyValue) {
            editor.putString(key, value)
            editor.apply()
        }
    }

    /*
    * get values from local_variables shared preferences
    * */
    fun getFromDeviceStorage(context: Context, key: String): String {
        val sp = context.getSharedPreferences(
            "local_variables",
            Context.MODE_PRIVATE
        )
        // Returns an empty string for a missing key and for a stored null, and getLocale reads
        // that as "no language chosen".
        return sp.getString(key, "") ?: ""
    }

    /*
    * Save locale
    * */
    fun setLocale(context: Context, app_context: Context, lang: String) {
        // Changes the default Locale and the resources of both the given context and the
        // application context, so strings loaded through either use the new language; the choice
        // is then saved.
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale)
        } else {
            config.locale = locale
        }
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        app_context.resources.updateConfiguration(config, app_context.resources.displayMetrics)
        var keyValue = HashMap<String, String>()
        keyValue[Glob.MY_LANG] = lang
        saveIntoDeviceStorage(context, keyValue = keyValue)
    }

    /*
    * Load locale
    * */
    fun loadLocale(context: Context, app_context: Context) {
        var lang = getLocale(context)
        setLocale(context, app_context, lang)
    }

    /*
    * Get locale
    * */
    fun getLocale(context: Context): String {
        var lang = getFromDeviceStorage(context, Glob.MY_LANG)
        if (lang == "") {
            // With no saved language, the device language is kept only if it is "ru" or "hy"; any
            // other language falls back to "en", so a German device gets "en".
            lang = context.resources.configuration.locale.language.lowercase(Locale.getDefault())
            if (lang != "ru" && lang != "hy") {
                lang = "en"
            }
        }
        return lang
    }

}
