package com.talnora.android.followme.scanner;

/**
 * The scanner as the code handlers see it: its history button, its status line, and the gate
 * that lets the next camera frame be read.
 */
public interface ScannerCallback {
	/** Shows (View.VISIBLE) or hides the history button. */
	void updateHistory(int visibility);

	/** Shows the scanning hint again. */
	void resetStatusView();

	/** Lets the next frame be read after a short pause. */
	void continueScanning();
}
