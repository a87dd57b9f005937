/*
 * Hosts two tabs, an InstagramFragment and a HistoryFragment, inside a navigation drawer, and runs
 * interstitial ads from AdMob and Facebook Audience Network. The Instagram fragment drives the ad
 * flow through two callbacks: onIntrAdsRequested preloads ads, and onPostDownloaded either shows
 * one or tells the fragment to play its video, then bumps the download count, logs analytics and
 * may prompt for a rating. Which ad network is used, and how often, comes from the companion
 * adsSettings, which the remote config callback fills in after onCreate starts the fetch. When the
 * window regains focus on the Instagram tab, the trimmed clipboard text goes to whatever listener
 * registered through setIOnWindowFocusedListener.
 */
package am.capslock.android.activities

import am.capslock.android.R
import am.capslock.android.Utils.FirebaseRemoteConfigHelper
import am.capslock.android.Utils.SHARED_PREFERENCES
import am.capslock.android.fragments.HistoryFragment
import am.capslock.android.fragments.InstagramFragment
import am.capslock.android.interfaces.IIntrAdsRequestListener
import am.capslock.android.interfaces.IOnWindowFocusedListener
import am.capslock.android.interfaces.IPostDownloadedListener
import am.capslock.android.models.AdsSttngs
import am.capslock.android.views.Alert

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics

import hotchemi.android.rate.AppRate

class MainActivity : AppCompatActivity(), FirebaseRemoteConfigHelper.OnRemoteConfigDataFetchedListener,
    NavigationView.OnNavigationItemSelectedListener, IPostDownloadedListener, IIntrAdsRequestListener {

    /**
     * The most recently created InstagramFragment. onPostDownloaded calls playVideo on it, and
     * selecting History does not clear it.
     */
    private lateinit var fragment: InstagramFragment
    private lateinit var mContext: Context
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var mInterstitialAdFb: com.facebook.ads.InterstitialAd
    private lateinit var mInterstitialAd: InterstitialAd
    private var iOnWindowFocusedListener: IOnWindowFocusedListener? = null
    /**
     * Whichever tab is showing. Focus changes only forward clipboard text while this is an
     * InstagramFragment.
     */
    private var selectedFragment: Fragment? = null
    private lateinit var clipboardManager: ClipboardManager
    /**
     * Set only by the language change handler, right before recreate(), so that this instance
     * stops preloading ads.
     */
    private var doNotLoadAds: Boolean = false
    private var dialog: AlertDialog? = null

    companion object {
        /**
         * Companion state is shared by every instance of this activity and outlives recreate().
         * configSettings keeps the raw remote config map and adsSettings keeps the parsed ad flags
         * and rate.
         */
        var configSettings: HashMap<String, Any?> = HashMap()
        var adsSettings = AdsSttngs()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this@MainActivity
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        SHARED_PREFERENCES.loadLocale(mContext, applicationContext)
        setContentView(R.layout.activity_main)
        // Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // If the clipboard service cannot be cast to ClipboardManager, onCreate returns here and
        // none of the tab, drawer or ad setup below runs.
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        // Bottom navigation view
        findViewById<AppCompatRadioButton>(R.id.instagram).isChecked = true
        findViewById<AppCompatRadioButton>(R.id.instagram).typeface = Typeface.DEFAULT_BOLD
        fragment = InstagramFragment()
        fragment.setPostDownloadedListener(this)
        fragment.setIntrAdsRequestListener(this)
        selectedFragment = fragment
        // Manually displaying the first fragment - one time only
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, selectedFragment!!).commit()
        // Listening to bottom nav bar items
        findViewById<RadioGroup>(R.id.group).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.instagram -> {
                    findViewById<AppCompatRadioButton>(R.id.history).typeface = Typeface.DEFAULT
                    findViewById<AppCompatRadioButton>(R.id.instagram).typeface = Typeface.DEFAULT_BOLD
                    // Each switch back to Instagram builds a fresh fragment and rewires both
                    // callbacks, so the fragment field always points at the instance on screen.
                    fragment = InstagramFragment()
                    fragment.setPostDownloadedListener(this)
                    fragment.setIntrAdsRequestListener(this)
                    selectedFragment = fragment
                }
                R.id.history -> {
                    findViewById<AppCompatRadioButton>(R.id.instagram).typeface = Typeface.DEFAULT
                    findViewById<AppCompatRadioButton>(R.id.history).typeface = Typeface.DEFAULT_BOLD
                    selectedFragment = HistoryFragment()
                }
                else -> {
                    // selectedFragment is left as it was, so the replace below commits the current
                    // fragment again.
                    Toast.makeText(mContext, getString(R.string.Something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, selectedFragment!!).commit()
        }
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this@MainActivity)
        // The toggle is registered as a drawer listener so the toolbar icon follows the drawer,
        // and syncState sets its first state.
        ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open, R.string.navigation_drawer_close).apply {
            this@MainActivity.findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(this)
            this.syncState()
        }
        // If the navigation view has no header, getHeaderView throws, the exception is swallowed
        // and the header simply gets no click handler.
        try {
            findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).setOnClickListener {
                openCapsLockInstagramAcc()
            }
        } catch (e: Exception) {
        }
        // Ads and Remote Config
        setupAds()
        // Ads are set up first, so the ad objects already exist when the fetched settings arrive
        // in onRemoteConfigDataFetchedListener.
        FirebaseRemoteConfigHelper.with(mContext).onFetchData(this@MainActivity).fetchData()
    }

    private fun openCapsLockInstagramAcc() {
        val uri: Uri = Uri.parse("https://www.instagram.com/sample_app_account/")
        val instaIntent = Intent(Intent.ACTION_VIEW, uri)
        // Pinning the package sends the intent only to the Instagram app. If that app is missing,
        // startActivity throws and the user sees a toast, with no browser fallback.
        instaIntent.`package` = "com.instagram.android"
        try {
            startActivity(instaIntent)
        } catch (e: Exception) {
            Toast.makeText(mContext, getString(R.string.Failed_to_open_Instagram), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPostDownloaded() {
        // The check reads the stored count before incrDownloadCount runs for this download, so it
        // sees the same count that onIntrAdsRequested used when it preloaded.
        val hasToRequestOrShowInterAds = hasToRequestOrShowInterAds()
        if (hasToRequestOrShowInterAds) {
            val wasShown = showInterstitialAds()
            if (!wasShown) {
               // The video plays only when no ad was shown. When an ad does show, this method does
               // not start playback.
               fragment.playVideo()
            }
            Log.d("MA::ads - wasShown", wasShown.toString())
        } else {
            fragment.playVideo()
        }
        Log.d("MA::ads - show", hasToRequestOrShowInterAds.toString())
        SHARED_PREFERENCES.incrDownloadCount(mContext)
        sendAnalytics()
        showRateAppDialog()
    }

    override fun onIntrAdsRequested() {
        // As long as no download finishes in between, this preload uses the same count test as
        // onPostDownloaded, so ads are loaded only for downloads that will try to show one.
        if (!doNotLoadAds) {
            Log.d("MA::ads", "request - 1 ")
            val hasToRequestOrShowInterAds = hasToRequestOrShowInterAds()
            if (hasToRequestOrShowInterAds) {
                requestInterstitialAds()
            }
            Log.d("MA::ads request:", hasToRequestOrShowInterAds.toString())
        }
    }

    private fun showRateAppDialog() {
        // This runs after every download. It sets zero install days, three launches and no "never"
        // button, then lets AppRate decide whether to show the dialog.
        AppRate.with(mContext)
            .setInstallDays(0)
            .setLaunchTimes(3)
            .setShowNeverButton(false)
            .monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
    }

    private fun setupAds() {
        // setup ad units
        // AdMob
        MobileAds.initialize(mContext)
        mInterstitialAd = InterstitialAd(mContext)
        // Both ad objects are created here once and reused by every later request and show. The
        // Facebook one is released in onDestroy.
        mInterstitialAd.adUnitId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID"
        // Facebook
        AudienceNetworkAds.initialize(mContext)
        mInterstitialAdFb = com.facebook.ads.InterstitialAd(mContext, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID")
    }

    private fun hasToRequestOrShowInterAds(): Boolean {
        // The count is kept in shared preferences, so it survives restarts of the activity and the
        // app.
        val downloadCount = SHARED_PREFERENCES.getDownloadCount(mContext)
        // The first download always qualifies, and after that every multiple of showRate does.
        // With showRate 3, downloads 1, 3, 6 and 9 qualify. With showRate 0 only the first does.
        return downloadCount == 1L || (adsSettings.showRate != 0L && downloadCount % adsSettings.showRate == 0L)
    }

    private fun requestInterstitialAds() {
        when {
            // In either priority mode both networks are loaded, so the fallback in
            // showInterstitialAds has a second ad ready. When turnedOff is set, no branch matches
            // and nothing is requested.
            adsSettings.priorityAdMob || adsSettings.priorityFb -> {
                // request both
                requestAdMobInterstitialAds()
                requestFbInterstitialAds()
            }
            adsSettings.adMobOnly -> {
                // request only admob
                requestAdMobInterstitialAds()
            }
            adsSettings.fbOnly -> {
                // request only fb
                requestFbInterstitialAds()
            }
        }
    }

    private fun showInterstitialAds(): Boolean {
        var wasShown: Boolean
        // The flags are checked in a fixed order. For example, with priorityFb set and no Facebook
        // ad loaded, the AdMob ad is shown if it is ready. If no flag is set, the result is false.
        if (adsSettings.priorityAdMob) {
            wasShown = showAdMobInterstitialAds()
            if (!wasShown) {
                wasShown = showFbInterstitialAds()
            }
            return wasShown
        } else if (adsSettings.priorityFb) {
            wasShown = showFbInterstitialAds()
            if (!wasShown) {
                wasShown = showAdMobInterstitialAds()
            }
            return wasShown
        } else if (adsSettings.adMobOnly) {
            return showAdMobInterstitialAds()
        } else if (adsSettings.fbOnly) {
            return showFbInterstitialAds()
        }
        return false
    }

    private fun requestAdMobInterstitialAds() {
        val adRequest: AdRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    private fun showAdMobInterstitialAds(): Boolean {
        Log.d("MA::ads - isLoaded", mInterstitialAd.isLoaded.toString() )
        // An ad that is not loaded yet is skipped rather than waited for, and the false result
        // makes the caller play the video.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
            return true
        }
        return false
    }

    private fun requestFbInterstitialAds() {
        mInterstitialAdFb.loadAd()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            try {
                // Clipboard text is forwarded only on the Instagram tab, and only if a listener
                // has registered. Any exception becomes a toast instead of a crash.
                if (selectedFragment is InstagramFragment) {
                    // performing action when fragment instagram was selected
                    iOnWindowFocusedListener?.onWindowFocused(getClipboardText())
                }
            } catch (e: Exception) {
                Toast.makeText(mContext, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getClipboardText(): String {
        return try {
            // Only the first item of the primary clip is read. If reading it throws, a toast shows
            // and an empty string is returned.
            val item: ClipData.Item? = clipboardManager.primaryClip?.getItemAt(0)
            val text: String = item?.text.toString()
            text.trim()
        } catch (e: Exception) {
            Toast.makeText(mContext, e.message, Toast.LENGTH_SHORT).show()
            return ""
        }
    }

    private fun showFbInterstitialAds(): Boolean {
        // The ad is shown only when it is both loaded and not invalidated. Otherwise the caller
        // gets false and falls back.
        if (mInterstitialAdFb.isAdLoaded) {
            if (!mInterstitialAdFb.isAdInvalidated) {
                mInterstitialAdFb.show()
                return true
            }
        }
        return false
    }

    override fun onBackPressed() {
        // Back first closes an open drawer. Only with the drawer closed does it ask to exit, and
        // the activity finishes only from the dialog's confirm callback.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            Alert.showExitAppDialog(mContext) {
                finish()
            }
        }
    }

    override fun onDestroy() {
        mInterstitialAdFb.destroy()
        dialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Each fetched mode clears the flags of the one before. adsSettings lives in the companion
     * object, so the flags persist across recreate() until the next fetch.
     */
    override fun onRemoteConfigDataFetchedListener(settings: HashMap<String, Any?>) {
        // The raw map is stored before parsing, so other code sees it even when the ad keys are
        // missing or malformed.
        configSettings = settings
        try {
            // Remote values arrive as strings. A missing or non-string key leaves every ad flag
            // and the rate untouched, while a non-numeric string throws and is swallowed below.
            val responsibleForAds = (settings["show_interst_ad_after_post_downloaded"] as? String)?.toInt()
            if (responsibleForAds != null) {
                adsSettings.apply { turnedOff = false; priorityAdMob = false; priorityFb = false; adMobOnly = false; fbOnly = false }
                // For example, "2" sets priorityFb, while "0" or "7" falls into else and turns ads
                // off.
                when (responsibleForAds) {
                    1 -> {
                        // ad mob priority
                        adsSettings.priorityAdMob = true
                    }
                    2 -> {
                        // facebook priority
                        adsSettings.priorityFb = true
                    }
                    3 -> {
                        // ad mob
                        adsSettings.adMobOnly = true
                    }
                    4 -> {
                        // facebook
                        adsSettings.fbOnly = true
                    }
                    else -> {
                        // turned off
                        adsSettings.turnedOff = true
                    }
                }
                (settings["interst_ad_after_post_downloaded_show_rate"] as? String)?.let {
                    // The rate is read only when the mode key parsed. A non-numeric rate throws
                    // after the mode flags have already been updated, so the new mode stays with
                    // the old rate.
                    adsSettings.showRate = it.toLong()
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.nav_lang -> {
                Alert.showChangeLanguageDialog(mContext, applicationContext) { selectedLang ->
                    // save new language to shared pref
                    SHARED_PREFERENCES.setLocale(mContext, applicationContext, selectedLang)
                    doNotLoadAds = true
                    // recreate() rebuilds the activity, and onCreate loads the locale that was
                    // just saved.
                    recreate()
                }
            }
        }
        // The drawer closes after any item, and returning true marks the item as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Registration is the only way the listener gets set. Until it happens, focus changes forward
     * nothing.
     */
    fun setIOnWindowFocusedListener(iOnWindowFocusedListener: IOnWindowFocusedListener) {
        this.iOnWindowFocusedListener = iOnWindowFocusedListener
    }

    private fun sendAnalytics() {
        val bundle = Bundle()
        // Each download logs one eventPostDownloaded event with a fixed parameter.
        bundle.putString("post_downloaded", "1")
        mFirebaseAnalytics.logEvent("eventPostDownloaded", bundle)
    }
}
