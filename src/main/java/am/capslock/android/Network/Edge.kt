/*
 * One edge entry holding a nullable Node, listed by EdgeSidecarToChildren.
 */
package am.capslock.android.Network

class Edge(val node: Node?)
