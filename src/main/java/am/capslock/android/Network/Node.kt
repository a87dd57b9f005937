/*
 * Leaf node carrying only a nullable display_url string, wrapped by Edge.
 */
package am.capslock.android.Network

class Node(val display_url: String?)
