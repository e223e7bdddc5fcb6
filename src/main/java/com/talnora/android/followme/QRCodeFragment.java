/*
 * Shows the user's profile QR code image with the screen brightened, and controls access to it.
 * openUserQrCode is the entry point: unless the profile is filled out and published it shows an
 * error dialog linking to the profile, it launches this fragment only when a cached copy of the QR
 * image exists, and otherwise it offers a sync. The fragment raises window brightness in
 * onActivityCreated and restores the saved value in onDestroy, while init loads the image,
 * preferring the cached file.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class QRCodeFragment extends TimedFragment {

    public static final String TAG = "QRCodeFragment";
    View mParent;
    ImageView mQrCode;
    Button mBackButton;
    /**
     * Brightness captured in onActivityCreated and written back in onDestroy; 50f is only the
     * value it holds until then.
     */
    float originalBrightness = 50f;


    public QRCodeFragment() {
        super();
        fragmentTag = TAG;
    }

    /**
     * Dialogs are posted with runOnUiThread so this can be called from a background thread; the
     * fragment launch itself is not posted.
     */
    public static void openUserQrCode(final Activity activity, final Fragment previousFragment) {
        if (!MyProfileFragment.profileFilledOut(activity) || !MyProfileFragment.isProfilePublished(activity)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(SyncEngine.localizeString(activity, "showFriendQRProfileErrorTitle", "Error"));
                    alert.setMessage(SyncEngine.localizeString(activity, "showFriendQRProfileErrorBody", "You must fill out and publish your profile to use this feature."));
                    alert.setNeutralButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", "Friends"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,	int which) {
                                    PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://profile"), previousFragment);
                                }
                            });
                    alert.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
                    alert.create().show();
                }
            });
        } else {
            // Opens the fragment only when the QR image is already cached locally; otherwise the
            // no-QR dialog suggests syncing.
            if (ImageCaching.localURLForURL(activity, SyncEngine.getProfileQRCodeUrl(activity), false) != null) {
                QRCodeFragment friendQrCodeFragment = new QRCodeFragment();
                if (activity != null && activity instanceof FragmentLauncher) {
                    PanesURILauncher.launchFragment(activity, friendQrCodeFragment, previousFragment);
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        displayNoQrCodeDialog(activity, previousFragment);
                    }
                });
            }
        }
    }

    /**
     * The Sync button opens the app's sync URI through PanesURILauncher; Cancel has no listener
     * and only closes the dialog.
     */
    public static void displayNoQrCodeDialog(final Activity activity, final Fragment previousFragment) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(SyncEngine.localizeString(activity, "qrFriendImageErrorTitle", "Error Retrieving QR Code"));
        alert.setMessage(SyncEngine.localizeString(activity, "qrFriendImageErrorBody", "Please connect to the internet to generate a QR code."));
        alert.setPositiveButton(SyncEngine.localizeString(activity, "Sync", "Sync"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://sync"), previousFragment);
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel"), null);
        alert.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //setup layout from res
        mParent = inflater.inflate(R.layout.qrcode_display, container, false);

        mQrCode = (ImageView) mParent.findViewById(R.id.qrcode);
        mBackButton = (Button) mParent.findViewById(R.id.backBtn);
        return mParent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("showFriendQR");
        // Saves the current window brightness before overriding it, so onDestroy can put it back;
        // the same attributes object is read, changed and set back on the window.
        WindowManager.LayoutParams windowManager = getActivity().getWindow().getAttributes();
        originalBrightness = windowManager.screenBrightness;
        windowManager.screenBrightness = 100f;
        getActivity().getWindow().setAttributes(windowManager);
        init();
    }

    @Override
    public void onDestroy() {
        // Restores the value saved in onActivityCreated; getActivity() must still be non-null at
        // this point.
        WindowManager.LayoutParams windowManager = getActivity().getWindow().getAttributes();
        windowManager.screenBrightness = originalBrightness;
        getActivity().getWindow().setAttributes(windowManager);
        super.onDestroy();
    }

    protected void init() {
        mBackButton.setText(SyncEngine.localizeString(getActivity(), "Back"));
        mBackButton.setAlpha(0.5f);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed(false);
            }

        });

        String imageUrl = SyncEngine.getProfileQRCodeUrl(getActivity());
        // With no QR URL the back button is still set up, but no image is loaded.
        if (imageUrl == null)
            return;
        Uri localUri = ImageCaching.localURLForURL(getActivity(), imageUrl, false);


        // Uses the cached file when one exists; otherwise starts caching the remote URL and
        // displays the remote image directly this time.
        if (imageUrl != null && localUri != null) {
            imageUrl =localUri.toString();
        }
        else{
            ImageCaching.cacheURL(getActivity(), imageUrl, null);
        }

        ImageLoader imageLoader = ImageLoader.getInstance();

        // Memory and disk caching in the image loader are turned off, so each display reads from
        // imageUrl itself; RGB_565 uses two bytes per pixel instead of four.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader.displayImage(imageUrl, mQrCode, displayOptions);

        helpManager.trigger("ch_tmpl_sessions_list");

    }
}
