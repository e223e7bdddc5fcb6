package com.talnora.android.followme;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Reads texts aloud for the screens (accessibility). The engine starts on the first text; a text
 * given while it starts is spoken once it is ready.
 */
public class FMTextToSpeech implements TextToSpeech.OnInitListener {

	private final Context ctx;
	private TextToSpeech engine;
	private boolean ready = false;
	private String waiting;

	public FMTextToSpeech(Context ctx) {
		// The application context is kept so the engine does not hold an activity.
		this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public void speakText(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		if (engine == null) {
			// Only the latest text waits; a newer one replaces it.
			waiting = text;
			engine = new TextToSpeech(ctx, this);
		} else if (ready) {
			// QUEUE_FLUSH cuts off whatever is being spoken.
			engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "FMTextToSpeech");
		} else {
			waiting = text;
		}
	}

	@Override
	public void onInit(int status) {
		// Only a successful init sets ready; until then texts are only held.
		if (status != TextToSpeech.SUCCESS || engine == null) {
			return;
		}
		ready = true;
		engine.setLanguage(Locale.getDefault());
		if (waiting != null) {
			engine.speak(waiting, TextToSpeech.QUEUE_FLUSH, null, "FMTextToSpeech");
			waiting = null;
		}
	}

	public void stop() {
		// Also drops a text waiting for the engine.
		waiting = null;
		if (engine != null && ready) {
			engine.stop();
		}
	}
}
