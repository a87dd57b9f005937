/*
 * Media record with owner, video and display URLs, child-media edges and caption edges, all
 * nullable.
 */
package am.capslock.android.Network

class ShortcodeMedia(
        val owner: Owner?,
        val video_url: String?,
        val display_url: String?,
        val edge_sidecar_to_children: EdgeSidecarToChildren?,
        val edge_media_to_caption: EdgeMediaToCaption?
)
