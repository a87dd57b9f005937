/*
 * Leaf node carrying only a nullable text string, wrapped by EdgeText.
 */
package am.capslock.android.Network

class NodeText(val text: String?)
