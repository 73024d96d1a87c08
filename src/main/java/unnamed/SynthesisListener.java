/*
 * Follows the synthesis of one advice file. When the file is written it is played on the main
 * thread; when playback completes, or synthesis fails, the button's label is put back.
 */
package unnamed;

import android.media.MediaPlayer;
import android.speech.tts.UtteranceProgressListener;
import android.widget.TextView;

import com.example.foresee_app.OverlayReminderService;

import java.io.File;

/**
 * Each instance serves one advice file. When synthesis reports done, a new MediaPlayer is set up
 * on the service's main handler to play the file, and any failure on the way puts the button's
 * play label back.
 */
public final class SynthesisListener extends UtteranceProgressListener {
    public final TextView button;
    public final OverlayReminderService service;
    public final File file;

    public SynthesisListener(TextView button, OverlayReminderService service, File file) {
        this.button = button;
        this.service = service;
        this.file = file;
    }

    /**
     * Synthesis starting needs no action; only completion and failure change the player or the
     * button.
     */
    @Override
    public final void onStart(String utteranceId) {
    }

    @Override
    public final void onDone(String utteranceId) {
        // Text-to-speech callbacks arrive on an engine thread, so the player and view work is
        // posted to the main thread.
        service.mainHandler.post(() -> {
            try {
                // Releases any earlier player first; the new player is then stored in
                // service.mediaPlayer, which SpeakAdviceListener reads to choose between stopping
                // and playing.
                service.stopPlayback();
                MediaPlayer player = new MediaPlayer();
                service.mediaPlayer = player;
                player.setDataSource(file.getAbsolutePath());
                player.setOnPreparedListener(new ReminderPreparedListener(service, button));
                player.setOnCompletionListener(mp -> {
                    service.stopPlayback();
                    button.setText("🔊 播放建议");
                });
                // Returns at once, so loading the file does not block the main thread, and the
                // prepared listener is called once the file is ready.
                player.prepareAsync();
            } catch (Exception e) {
                service.stopPlayback();
                button.setText("🔊 播放建议");
            }
        });
    }

    @Override
    public final void onError(String utteranceId) {
        // When synthesis fails there is no file to play, so only the label is put back, and this
        // is also done on the main thread because views must be changed there.
        service.mainHandler.post(() -> button.setText("🔊 播放建议"));
    }
}
