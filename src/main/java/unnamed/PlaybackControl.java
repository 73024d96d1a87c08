/*
 * Declares what a playback implementation provides: attaching, detaching and measuring items,
 * binding a listener, configuring a target, and adjusting mode, mute, position, size and volume.
 */
package unnamed;

public interface PlaybackControl {
    void attach(PlaybackItem item);

    void bind(PlaybackListener listener);

    void configure(PlaybackConfig config, PlaybackTarget target);

    void detach(PlaybackItem item);

    boolean isActive();

    long measure(PlaybackItem item);

    void setMode(int i);

    void setMuted(boolean z);

    void setPosition(int i, double d, double d2);

    void setSize(int i, int i2);

    void setVolume(int i);
}
