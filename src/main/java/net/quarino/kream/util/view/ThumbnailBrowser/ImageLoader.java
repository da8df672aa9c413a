/*
 * Declares an empty package-private class with no members or behavior.
 */
package net.quarino.kream.util.view.ThumbnailBrowser;

class ImageLoader {
}
