/*
 * The advice button: while advice plays a tap stops it; otherwise it
 * makes sure the Chinese text-to-speech engine exists and has the advice synthesized and played.
 */
package unnamed;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.example.foresee_app.OverlayReminderService;

import java.util.Locale;

public final class SpeakAdviceListener implements View.OnClickListener {
    public final OverlayReminderService service;
    public final String advice;
    public final TextView button;

    public SpeakAdviceListener(OverlayReminderService service, String advice, TextView button) {
        this.service = service;
        this.advice = advice;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        if (service.mediaPlayer != null) {
            service.stopPlayback();
            button.setText("🔊 播放建议");
            return;
        }
        if (service.tts == null) {
            // The engine starts asynchronously; the first advice is synthesized once it is ready.
            service.tts = new TextToSpeech(service.getApplicationContext(), status -> {
                if (status == TextToSpeech.SUCCESS && service.tts != null) {
                    service.tts.setLanguage(Locale.CHINESE);
                    service.synthesizeAdvice(button, advice);
                } else {
                    button.setText("🔊 播放建议");
                }
            });
            button.setText("⏳ 合成中…");
            return;
        }
        service.synthesizeAdvice(button, advice);
    }
}
