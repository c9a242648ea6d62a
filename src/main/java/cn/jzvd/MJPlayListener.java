package cn.jzvd;

/**
 * PlayListener plus a callback when playback of the set-up media starts.
 */
public interface MJPlayListener extends PlayListener {
    void onStart();
}
