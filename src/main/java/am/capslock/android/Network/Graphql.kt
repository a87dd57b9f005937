/*
 * Wraps a nullable ShortcodeMedia, which PostModel reaches through this.
 */
package am.capslock.android.Network

class Graphql(val shortcode_media: ShortcodeMedia?)
