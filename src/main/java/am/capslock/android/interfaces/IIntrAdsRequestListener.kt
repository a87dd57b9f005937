/*
 * Callback contract with one no-argument method, onIntrAdsRequested, for implementers.
 */
package am.capslock.android.interfaces

interface IIntrAdsRequestListener{
    fun onIntrAdsRequested();
}
