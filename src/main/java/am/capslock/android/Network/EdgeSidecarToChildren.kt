/*
 * Nullable list of Edge entries, the type of ShortcodeMedia.edge_sidecar_to_children.
 */
package am.capslock.android.Network

class EdgeSidecarToChildren(val edges: List<Edge>?)
