// Stand-in for ijkplayer's IjkLibLoader (the native video renderer is not served here).
// The app only passes null for it, so it declares nothing.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}
