/*
 * Pairs a history entry with its timestamp so that lists of them sort by ascending time.
 */
package am.capslock.android.models

import am.capslock.models.PostHistory

class PostHistorySort(val timestamp: Long, val postHistory: PostHistory) : Comparable<PostHistorySort> {

    /**
     * For example, timestamps 5 and 9 give -1, so 5 sorts first.
     */
    override operator fun compareTo(other: PostHistorySort): Int {
        if(timestamp < other.timestamp){
            return -1
        }else if(timestamp == other.timestamp){
            return 0
        }else{
            return 1
        }
    }

}
