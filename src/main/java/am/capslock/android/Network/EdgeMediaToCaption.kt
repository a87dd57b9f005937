/*
 * Nullable list of EdgeText entries, the type of ShortcodeMedia.edge_media_to_caption.
 */
package am.capslock.android.Network

class EdgeMediaToCaption(val edges: List<EdgeText>?)
