/*
 * Runs PostFetcher.makeUrlRequest under Robolectric against posts set up through Device, recording
 * every callback as a (post, error, isPrivate) triple. Each test starts its requests, waits with
 * Device.waitFor until enough answers arrive, then checks them: a parsed private post, a generic
 * error, and a newer request winning over an older one.
 */
package am.capslock.android

import am.capslock.android.Network.PostFetcher
import am.capslock.android.Network.PostModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PostFetcherTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Keeps answers in callback order, so size counts deliveries and single() proves there was
     * just one.
     */
    private val answers = ArrayList<Triple<PostModel?, String?, Boolean>>()

    /**
     * Each call builds a new PostFetcher, so the cancellation test expects the newer request to
     * win even across separate instances.
     */
    private fun fetch(url: String) = PostFetcher().makeUrlRequest(context, url) { post, error, isPrivate ->
        answers.add(Triple(post, error, isPrivate))
    }

    @Test
    fun parsesThePostAndTellsAPrivateOwner() {
        Device.post("FetchedPrivate", "1.png", "2.png", private = true)
        fetch("https://www.instagram.com/p/FetchedPrivate/?__a=1")
        Device.waitFor { answers.isNotEmpty() }
        val (post, error, isPrivate) = answers.single()
        assertEquals(null, error)
        assertTrue(isPrivate)
        val media = post!!.graphql!!.shortcode_media!!
        assertEquals("user_FetchedPrivate", media.owner!!.username)
        assertEquals("Caption of FetchedPrivate", media.edge_media_to_caption!!.edges!![0].node!!.text)
        assertEquals(listOf("1.png", "2.png").map { "https://www.instagram.com/media/FetchedPrivate/$it" },
            media.edge_sidecar_to_children!!.edges!!.map { it.node!!.display_url })
    }

    @Test
    fun anHttpErrorOrABodyThatDoesNotParseGivesTheMessage() {
        Device.post("Fetched", "1.png")
        // No post named Missing was set up; the second URL's body is an image, not JSON, and both
        // must give the same triple.
        fetch("https://www.instagram.com/p/Missing/?__a=1")
        Device.waitFor { answers.size == 1 }
        fetch("https://www.instagram.com/media/Fetched/1.png")
        Device.waitFor { answers.size == 2 }
        val failed = Triple(null, context.getString(R.string.Something_went_wrong), false)
        assertEquals(listOf(failed, failed), answers)
    }

    @Test
    fun aNewerRequestCancelsTheEarlierOne() {
        Device.post("Older", "1.png")
        Device.post("Newer", "1.png")
        fetch("https://www.instagram.com/p/Older/?__a=1")
        fetch("https://www.instagram.com/p/Newer/?__a=1")
        Device.waitFor { answers.isNotEmpty() }
        // Waiting and then draining the main looper lets a late answer to the older request
        // arrive, where it would fail the check below.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("user_Newer"), answers.map { it.first!!.graphql!!.shortcode_media!!.owner!!.username })
    }
}
