/*
 * Mutable holder of five Boolean flags, all false by default, and a Long that defaults to 1. Keep
 * stops code shrinking from removing or renaming the accessors.
 */
package am.capslock.android.models

import androidx.annotation.Keep

class AdsSttngs (

    @set:Keep
    @get:Keep
    var turnedOff: Boolean = false,
    @set:Keep
    @get:Keep
    var priorityAdMob: Boolean = false,
    @set:Keep
    @get:Keep
    var priorityFb: Boolean = false,
    @set:Keep
    @get:Keep
    var adMobOnly: Boolean = false,
    @set:Keep
    @get:Keep
    var fbOnly: Boolean = false,
    @set:Keep
    @get:Keep
    var showRate: Long = 1){
}
