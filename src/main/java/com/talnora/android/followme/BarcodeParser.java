package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.talnora.android.followme.scanner.ScannerCallback;

/**
 * Decides what a scanned code does, by the scanner's mode:
 * 0 (default): a link of the show opens its screen; a contact code (vCard, MECARD) opens the
 * device's new-contact form filled from it; another link opens in the app that handles it; any
 * other text is shown. 1 (product) and 2 (open show): only links of the show are taken.
 * 3 (lead capture): the code goes to the LeadCaptureManager.
 * Codes read in modes 0 and 2 are kept in the QR history. Scanning resumes once a code is handled.
 */
public class BarcodeParser {

	private final Activity activity;
	private final ControlCallback control;
	private final ScannerCallback scanner;
	private LeadCaptureManager leadCaptureManager;
	private boolean smartSourceScan;
	private int mode;

	public BarcodeParser(Activity activity, ControlCallback control, ScannerCallback scanner) {
		this.activity = activity;
		this.control = control;
		this.scanner = scanner;
	}

	/** Whether lead capture takes the contact codes printed on badges (SmartSource). */
	public void allowSmartSourceScan(boolean allow) {
		smartSourceScan = allow;
	}

	public void setLeadCaptureManager(LeadCaptureManager leadCaptureManager) {
		this.leadCaptureManager = leadCaptureManager;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void parse(FirebaseVisionBarcode barcode) {
		// The raw value is preferred; the display value is used only when there is none.
		String value = barcode.getRawValue() != null ? barcode.getRawValue() : barcode.getDisplayValue();
		if (mode == 3) {
			// In mode 3, badge contact codes are refused unless SmartSource scanning is allowed.
			// Every other code goes to the lead capture manager, which must be set beforehand.
			// This method does not resume scanning after that hand-over, and the code is not kept
			// in history.
			if (barcode.getValueType() == FirebaseVisionBarcode.TYPE_CONTACT_INFO && !smartSourceScan) {
				control.displayMessage(SyncEngine.localizeString(activity, "badgeScanNotAllowed", "Badge codes cannot be scanned here."));
				resume();
			} else {
				leadCaptureManager.captureLead(value);
			}
			return;
		}
		if (mode == 0 || mode == 2) {
			// History is kept before the code is checked, so codes later refused in mode 2 are
			// kept too.
			QRHistoryFragment.addToHistory(activity, value);
			scanner.updateHistory(View.VISIBLE);
		}

		// value must not be null, and it is trimmed so surrounding whitespace does not spoil the
		// scheme.
		Uri uri = Uri.parse(value.trim());
		if (isShowLink(uri)) {
			control.launchUri(uri, new Callback() {
				@Override
				public void onComplete() {
					resume();
				}
			}, true);
		} else if (mode != 0) {
			// Only modes 1 and 2 reach this branch. They take nothing but links of the show.
			control.displayMessage(SyncEngine.localizeString(activity, "invalidScannedCode", "This code cannot be used here."));
			resume();
		} else if (barcode.getValueType() == FirebaseVisionBarcode.TYPE_CONTACT_INFO && barcode.getContactInfo() != null) {
			addContact(barcode.getContactInfo());
		} else if (barcode.getValueType() == FirebaseVisionBarcode.TYPE_URL && uri.getScheme() != null) {
			// A URL is opened only when it parsed with a scheme; otherwise the text is just shown.
			control.launchUri(uri, new Callback() {
				@Override
				public void onComplete() {
					resume();
				}
			}, true);
		} else {
			control.displayMessage(value);
			resume();
		}
	}

	private boolean isShowLink(Uri uri) {
		String scheme = uri.getScheme();
		String urlscheme = SyncEngine.urlscheme(activity);
		String slug = SyncEngine.slug(activity);
		// A link of the show has the show's URL scheme or its slug as its scheme, compared
		// case-insensitively. A missing scheme never matches.
		return scheme != null && (scheme.equalsIgnoreCase(urlscheme != null ? urlscheme : "") || scheme.equalsIgnoreCase(slug != null ? slug : ""));
	}

	/** The device's new-contact form, filled with the contact's name, company, title, first phone and email. */
	private void addContact(FirebaseVisionBarcode.ContactInfo contact) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		if (contact.getName() != null) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getName().getFormattedName());
		}
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.getOrganization());
		intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.getTitle());
		// Only the first phone number and the first email address are passed to the form.
		if (!contact.getPhones().isEmpty()) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getPhones().get(0).getNumber());
		}
		if (!contact.getEmails().isEmpty()) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getEmails().get(0).getAddress());
		}
		UserDatabase.logAction(activity, "Scanned Contact");
		try {
			control.launchActivity(intent, false);
		} catch (ActivityNotFoundException e) {
			control.displayMessage(SyncEngine.localizeString(activity, "noContactsApp", "No app on this device saves contacts."));
		}
		// Scanning resumes once the form is launched, or once launching it has failed.
		resume();
	}

	private void resume() {
		scanner.resetStatusView();
		scanner.continueScanning();
	}
}
