/*
 * One text edge wrapping a nullable NodeText, listed by EdgeMediaToCaption.
 */
package am.capslock.android.Network

class EdgeText(val node: NodeText?)
