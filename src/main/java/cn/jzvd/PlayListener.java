/*
 * Listener for video playback that receives the current time as a long and a boolean start flag.
 */
package cn.jzvd;

/**
 * 视频播放监听
 */
public interface PlayListener {
    void currentTime(long time);

    void startEnable(boolean enable);
}
