/*
 * Shows a live camera preview, turns its frames into barcode reads, and hands the first readable
 * code to a BarcodeParser whose mode comes from the fragment's arguments. Fotoapparat passes each
 * preview frame to a processor that wraps the NV21 bytes with size and rotation metadata and runs
 * the Firebase ML Kit barcode detector on them. The processingFrame flag admits one frame at a
 * time: it is set before detection and cleared only by continueScanning, half a second after an
 * empty or failed detection, on resume, or when the parser calls it through ScannerCallback. The
 * fragment also answers the parser's ControlCallback requests for navigation, messages and URI
 * launches. It adds Done, History and Enter Code buttons to the action bar, and closes itself when
 * a required profile is still empty.
 */
package com.talnora.android.followme.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnora.android.followme.BarcodeParser;
import com.talnora.android.followme.Callback;
import com.talnora.android.followme.ControlCallback;
import com.talnora.android.followme.LeadCaptureManager;
import com.talnora.android.followme.MyProfileFragment;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.QRHistoryFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

import java.nio.ByteBuffer;
import java.util.List;

public class ScannerFragment extends TimedFragment implements ControlCallback, ScannerCallback {

	public static final String TAG = "ScannerFragment";
	private LeadCaptureManager leadCaptureManager;
	private BarcodeParser parser;
	private TextView doneButton;
	/**
	 * Set to true when the profile broadcast finds the required profile still empty and the
	 * fragment pops itself.
	 */
	private boolean requiredCheckFailed = false;
	/**
	 * These four launch flags are read from the arguments in onActivityCreated and stay false when
	 * no arguments are given.
	 */
	private boolean productScan = false;
	private boolean openShow = false;
	private boolean leadsCapture = false;
	private boolean allowSmartSourceScan = false;
	private TextView history;
	/**
	 * Holds the barcode last handed to the parser; resetStatusView clears it.
	 */
	private FirebaseVisionBarcode lastResult;

	CameraView cameraView;
	/**
	 * Gate for the frame processor: while it is true, incoming frames are dropped. Only the
	 * delayed runnable in continueScanning sets it back to false.
	 */
	boolean processingFrame;
	Fotoapparat camera;
	/**
	 * Built once in onActivityCreated and reused for every frame.
	 */
	private FirebaseVisionBarcodeDetectorOptions mScannerOptions;
	private View statusView;

	public ScannerFragment() {
		// fragmentTag and leftPaneFragment are inherited from TimedFragment; this fragment
		// registers its own tag and opts out of the left pane.
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.scanner_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets the profile check run again when the user leaves the profile screen; onDestroyView
		// removes this registration.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("profileExited"));

		cameraView = (CameraView) findViewById(R.id.camera_view);
		statusView = findViewById(R.id.status_view);
		mScannerOptions = new FirebaseVisionBarcodeDetectorOptions.Builder()
				.setBarcodeFormats(FirebaseVisionBarcode.FORMAT_ALL_FORMATS, null).build();
	    // The parser receives this fragment for both of its callback arguments.
	    parser = new BarcodeParser(activity, this, this);

	    camera = Fotoapparat.with(activity)
				.into(cameraView)
				.frameProcessor(new FrameProcessor() {
					@Override
					public void process(Frame frame) {
						// Skips the frame while an earlier one is still being detected or during
						// the pause after it, so at most one detection runs at a time.
						if (processingFrame == false && frame != null) {
							try {
								// The flag is set before any work so that frames arriving during
								// setup are also skipped. Every path below ends in parseBarcode or
								// continueScanning.
								processingFrame = true;
								// Converts the frame's rotation in degrees into the detector's
								// rotation constant so the image is read upright.
								int rotation = getRotationCompensation(frame.getRotation());
								// The metadata gives the raw frame size and declares the buffer to
								// be NV21.
								FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
										.setWidth(frame.getSize().width)
										.setHeight(frame.getSize().height)
										.setFormat(ImageFormat.NV21)
										.setRotation(rotation)
										.build();

								FirebaseVisionImage image = FirebaseVisionImage.fromByteBuffer(ByteBuffer.wrap(frame.getImage()), metadata);
								// Each frame requests a detector with the same options. Detection
								// runs asynchronously and reports back through the two listeners.
								FirebaseVision.getInstance().getVisionBarcodeDetector(mScannerOptions).detectInImage(image)
										.addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionBarcode>>() {
											@Override
											public void onSuccess(List<FirebaseVisionBarcode> barcodes) {
												parseBarcode(barcodes);
											}
										})
										.addOnFailureListener(new OnFailureListener() {
											@Override
											public void onFailure(Exception e) {
												// A failed detection reopens the gate after the
												// usual delay, so scanning goes on.
												continueScanning();
											}
										});
							} catch(Exception e) {
								// Without this call, any exception while building the image or
								// starting detection would leave processingFrame true and stop all
								// further scanning.
								e.printStackTrace();
								continueScanning();
							}
						}
					}
				}).build();

		Bundle intentParameters = getArguments();

		if(intentParameters != null) {
            openShow = intentParameters.getBoolean("openShow", false);
			allowSmartSourceScan = intentParameters.getBoolean("allowSmartSourceScan", false);
			parser.allowSmartSourceScan(allowSmartSourceScan);
            leadsCapture = intentParameters.getBoolean("leadsCapture", false);
            productScan = intentParameters.getBoolean("productScan", false);
		}

        // In product mode with the profile-requirement feature on, an empty profile blocks the
        // scanner. The dialog then either opens the profile or closes this fragment.
        if (productScan && SyncEngine.isFeatureEnabled(activity, "productBarcodeScannerRequireProfile", false) && !MyProfileFragment.profileFilledOut(activity)) {
            displayProfileRequired();
        }

        if (!openShow) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Scanner"));
		}

		if (leadsCapture) {
            // The parser and the manager share this fragment as their callback, so lead results
            // flow through the same methods.
            leadCaptureManager = new LeadCaptureManager(activity, this, true);
            leadCaptureManager.setDecoderCallback(this);
			parser.setLeadCaptureManager(leadCaptureManager);
			helpManager.trigger("ch_tmpl_capture_leads");
		}

		// parser modes: 0 default, 1 product, 2 open show, 3 lead capture
		if (productScan) {
			parser.setMode(1);
			setTimedAction("Product Scanner");
		} else if (leadsCapture) {
			parser.setMode(3);
			setTimedAction("Lead Scanner");
		} else if (openShow) {
			parser.setMode(2);
			setTimedAction("Open Show Code Scanner");
		} else {
			parser.setMode(0);
			setTimedAction("Barcode Scanner");
		}
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This acts only when the profile requirement is on. If the user came back from the
			// profile screen without completing it, the scanner closes itself instead of staying
			// open.
			if (action.equals("profileExited") && SyncEngine.isFeatureEnabled(activity, "productBarcodeScannerRequireProfile", false)) {
				if (!MyProfileFragment.profileFilledOut(context)) {
					ScannerFragment.this.popLastFragment();
					requiredCheckFailed = true;
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Re-adds Done, restarts the camera and reopens the gate after 500 ms, so a frame left
		// pending when the fragment was paused does not keep scanning blocked.
		setDoneButton();
		camera.start();
		continueScanning();
	}

	@Override
	public void onPause() {
		// The camera stops before the parent's pause handling runs.
		camera.stop();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
		super.onDestroyView();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// History appears only in default and open-show modes. It stays hidden until QR history
		// exists, and updateHistory can reveal it later.
		if (!leadsCapture && !productScan) {
			history = new TextView(activity);
			history.setText(SyncEngine.localizeString(activity, "History"));
			history.setTextColor(0xFFFFFFFF);
			history.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes Done from the bar before the history fragment is pushed on top.
					removeDoneButton();
					addFragment(new QRHistoryFragment());
				}
			});
			menuItems.add(history);

			if (QRHistoryFragment.hasQRHistory(activity) == false) {
                history.setVisibility(View.GONE);
            }
        }

        // Exhibitor devices in lead-capture mode get a button that opens the lead capture
        // manager's manual code entry dialog.
        if (leadsCapture && SyncEngine.isExhibitorDevice(activity)) {
            TextView button = new TextView(activity);
            button.setText(SyncEngine.localizeString(activity, "Enter Code"));
            button.setTextColor(0xFFFFFFFF);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leadCaptureManager.displayCodeEntryDialog();
                }
            });
            menuItems.add(button);

            if (menuItems.isEmpty()) {
                actionBar.hide();
            }
        }
	}

	@Override
	public void updateHistory(int visibility) {
		// history is null in lead-capture and product modes, where it is never created.
		if (history != null) {
			history.setVisibility(visibility);
		}
	}

	@Override
	public void resetStatusView() {
		// Does nothing when the fragment has no activity or is not attached, since getResources
		// and findViewById need both.
		if (activity != null && isAdded()) {
			statusView.setVisibility(View.VISIBLE);
			statusView.setBackgroundColor(getResources().getColor(R.color.status_view));

			TextView text = (TextView) findViewById(R.id.status_text_view);
			text.setGravity(Gravity.CENTER);
			text.setTextSize(14);
            if (openShow) {
                text.setText(SyncEngine.localizeString(activity, "scanShowCodeHelp", "Hold device steady and make sure code is clearly visible."));
            } else
			    text.setText(SyncEngine.localizeString(activity, getString(R.string.msg_default_status)));
			// Clearing lastResult makes the next decoded barcode the new last result.
			lastResult = null;
		}
	}

	@Override
	public Activity parentActivity() {
		return activity;
	}

	@Override
	public void openFragment(Fragment fragment) {
		addFragment(fragment);
	}

	@Override
	public void displayMessage(String msg) {
		displayToast(activity, msg);
	}

	@Override
	public void launchUri(Uri uri, Callback callback, boolean userTriggered) {
		// User-triggered launches go to ShellUtils and then also to PanesURILauncher; other
		// launches go only to PanesURILauncher.
		if (userTriggered)
			ShellUtils.launchUri(activity, this, uri, callback);
		PanesURILauncher.launchUri(activity, uri, this, callback);
	}

	@Override
	public void runOnUiThread(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	@Override
	public void launchActivity(Intent intent, boolean finishAfterLaunch) {
		activity.startActivity(intent);
		// When finishAfterLaunch is set, this fragment is popped after the activity starts.
		if (finishAfterLaunch)
			popLastFragment();
	}

	@Override
	public void continueScanning() {
		// Reopens the frame gate on the main thread after 500 ms, which spaces detections at least
		// half a second apart after each result.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				processingFrame = false;
			}
		}, 500);
	}

	/**
	 * Takes the first barcode with a non-null display value. For example, results [A with null, B
	 * with "123"] parse B. An empty list, or one with no readable value, simply resumes scanning.
	 * After a successful parse the gate stays closed until something calls continueScanning.
	 */
	protected void parseBarcode(List<FirebaseVisionBarcode> barcodes) {
		FirebaseVisionBarcode barcode = null;
		for (FirebaseVisionBarcode aBarcode :barcodes){
			if (aBarcode.getDisplayValue() != null) {
				barcode = aBarcode;
				break;
			}
		}
		if (barcode != null) {
			lastResult = barcode;
			// Hides the help text while the parser handles the result; resetStatusView shows it
			// again.
			statusView.setVisibility(View.GONE);
			// Plays a 150 ms tone at maximum volume on the music stream as scan feedback.
			ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			toneGenerator.startTone(44, 150);
			Log.d(TAG, "Barcode Decoded: " + barcode.getDisplayValue());
			parser.parse(barcode);
		} else {
			continueScanning();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick one of its two buttons. "My Profile"
	 * opens MyProfileFragment over this scanner; "Close" pops the scanner.
	 */
	private void displayProfileRequired() {
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "mustFillOutProfileTitle", "Profile Empty"))
				.setMessage(SyncEngine.localizeString(activity, "mustFillOutProfileProductBarcodeScanner", "You must fill out your profile before you can use the %%Product Barcode Scanner%% feature within this application."))
				.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MyProfileFragment fragment = new MyProfileFragment();
						addFragment(ScannerFragment.this, fragment);
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Close"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ScannerFragment.this.popLastFragment();
					}
				})
		.setCancelable(false).create().show();
	}

	/**
	 * Shows the same dialog as displayProfileRequired, but only after checking the feature flag
	 * and the profile itself.
	 */
	private void productProfileRequiredCheck() {
		if (SyncEngine.isFeatureEnabled(activity, "productBarcodeScannerRequireProfile", false) && !MyProfileFragment.profileFilledOut(activity))
			new AlertDialog.Builder(activity)
					.setTitle(SyncEngine.localizeString(activity, "mustFillOutProfileTitle", "Profile Empty"))
					.setMessage(SyncEngine.localizeString(activity, "mustFillOutProfileProductBarcodeScanner", "You must fill out your profile before you can use the %%Product Barcode Scanner%% feature within this application."))
					.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MyProfileFragment fragment = new MyProfileFragment();
							addFragment(ScannerFragment.this, fragment);
						}
					})
					.setNegativeButton(SyncEngine.localizeString(activity, "Close"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ScannerFragment.this.popLastFragment();
						}
					})
					.setCancelable(false).create().show();
	}

	private void setDoneButton() {
		// The button is created once and reused on later resumes.
		if (doneButton == null) {
			doneButton = new TextView(activity);
			doneButton.setText(SyncEngine.localizeString(activity, "Done"));
			doneButton.setTextColor(0xFFFFFFFF);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed(false);
				}
			});
		}

		// An Android view can have only one parent, so the button is detached from any earlier bar
		// before it is added again.
		if (((ViewGroup) doneButton.getParent()) != null) {
			((ViewGroup) doneButton.getParent()).removeView(doneButton);
		}

		defaultBar.addViewToRight(doneButton);
		// The bar icon stays off while Done is shown; removeDoneButton turns it back on.
		defaultBar.setIconEnabled(false);
	}

	private void removeDoneButton() {
		// Does nothing if Done was never created. The icon is not re-enabled on a panes tablet.
		if (doneButton != null) {
			if (!Theming.isPanesTablet(activity))
				defaultBar.setIconEnabled(true);
			defaultBar.removeViewFromRight(doneButton);
		}
	}

	/**
	 * Maps the camera rotation in degrees to the detector's constant, for example 90 gives
	 * ROTATION_90. Any value other than 0, 90, 180 or 270 is logged and returns 0.
	 */
	private int getRotationCompensation(int rotation) {
		int compensation = 0;
		switch (rotation) {
			case 0:
				compensation = FirebaseVisionImageMetadata.ROTATION_0;
				break;
			case 90:
				compensation = FirebaseVisionImageMetadata.ROTATION_90;
				break;
			case 180:
				compensation = FirebaseVisionImageMetadata.ROTATION_180;
				break;
			case 270:
				compensation = FirebaseVisionImageMetadata.ROTATION_270;
				break;
			default:
				Log.e(TAG, "Bad rotation value: " + rotation);
		}

		return compensation;
	}

}
