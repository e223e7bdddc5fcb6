/*
 * Sets up process-wide services when the app starts: a crash handler, Rollbar error reporting,
 * Firebase, a background image-loader init, launch-state preferences, an Evernote session and
 * beacon region monitoring. Activities drive beacon monitoring through startMonitoringBeacons and
 * stopMonitoringBeacons. These send local broadcasts that the receivers registered in onCreate
 * turn into startMonitoring or stopMonitoring. Binding leads to onBeaconServiceConnect and
 * RegionBootstrap, whose enter and exit callbacks update activeRegions, which isInRegion reads.
 * Static fields hold the app context, the current activity, a saved route, activity counters and
 * the single Rollbar instance, so the static helpers depend on onCreate having run first.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.aas_meetings.R;
import com.evernote.client.android.EvernoteSession;
import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rollbar.notifier.PermissionResponseHandler;
import com.rollbar.notifier.Rollbar;
import com.rollbar.notifier.RollbarPermissionHandler;
import com.rollbar.notifier.config.Config;
import com.rollbar.notifier.config.ConfigBuilder;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONObject;

/**
 * Implements BeaconConsumer so the beacon manager can bind to it, BootstrapNotifier and
 * RangeNotifier to receive region and ranging callbacks, and LifecycleObserver to track whether
 * any activity of the process is started.
 */
public class FMApplication extends MultiDexApplication implements BootstrapNotifier, RangeNotifier, BeaconConsumer, LifecycleObserver {
    /**
     * Log tag used by the beacon monitoring messages below.
     */
    private static final String TAG = "debug";
    private BeaconManager mBeaconManager;
    private RegionBootstrap mRegionBootstrap;
    /**
     * Set to true once startMonitoring has a region list and to false at the end of
     * stopMonitoring.
     */
    private static boolean isMonitoring;
    /**
     * Both periods are in milliseconds and are handed to the beacon manager as the pause between
     * scan cycles. Because the two values are equal, switching to background mode does not
     * lengthen that pause.
     */
    public static final long BEACON_FOREGROUND_SCAN_PERIOD = 1000L;
    public static final long BEACON_BACKGROUND_SCAN_PERIOD = 1000L;
    public static final String MIME_TYPE_PDF = "application/pdf";
    
    /**
     * Set to the application instance in onCreate. Until then, getContext and getSafeContext(null)
     * return null.
     */
    static Context ctx;
    /**
     * Last activity passed to setActivity. It is reset to null in onCreate and handed to the
     * region entry and exit handlers.
     */
    private static Activity activity;

    /**
     * Unique IDs of regions entered and not yet exited. List.remove drops only the first match, so
     * an ID entered twice needs two exits before isInRegion returns false.
     */
    private static List<String> activeRegions;
    private static Rollbar rollbar;
    private static Config rollbarConfig;
    /**
     * Activity counters, reset in onCreate. Stopped and resumed counts are compared to detect the
     * first activity coming forward and the last one stopping; the paused count is only
     * incremented.
     */
    private static int stoppedActivities;
    private static int resumedActivities;
    private static int pausedActivities;

    /**
     * Created together with the Rollbar instance. setActivity forwards the current activity to it
     * so a permission prompt has somewhere to appear.
     */
    private static CoreAppRollbarPermissionHandler handler;

    /**
     * Route shared between screens through saveRoute and getRoute. It lives only in memory, so it
     * is gone when the process ends.
     */
    static MapRoute route;

    // For Evernote
    private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
    
    private static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
    private static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";

    /**
     * Passed to the Evernote session builder in onCreate.
     */
    private static final boolean SUPPORT_APP_LINKED_NOTEBOOKS = true;

    /**
     * Written only by the process lifecycle callbacks below. It stays false until the first
     * activity of the process starts.
     */
    private static boolean inForeground = false;

    /**
     * Called by ProcessLifecycleOwner once the last started activity has stopped, because onCreate
     * registers this object as an observer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        inForeground = false;
    }

    /**
     * Called by ProcessLifecycleOwner when the first activity of the process starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        inForeground = true;
    }

    /**
     * Static view of the lifecycle flag for code that has no lifecycle of its own.
     */
    public static boolean inForeground() {
        return inForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Without this registration the two annotated methods are never called and inForeground
        // stays false.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        final Context context = this;
        
        // Firebase is initialized before anything below may use it.
        FirebaseApp.initializeApp(context);

        // On a crash, force a sync on the next launch and terminate the process
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The write uses commit, which is synchronous, because System.exit follows at
                // once. An asynchronous apply could be lost with the process.
                e.printStackTrace();
                getSharedPreferences("State_Prefs", 0).edit().putBoolean("force_sync", true).commit();
                System.exit(1);
            }
        });

        // Clears any activity left from an earlier process state. setActivity sets it again once
        // an activity registers.
        activity = null;
        
        activeRegions = Collections.synchronizedList(new ArrayList<String>());

        SharedPreferences prefs = ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE);

        // initRollbar creates the instance without the custom-data provider. Because rollbar is
        // then non-null, the next call rebuilds the config with CustomRollbarProvider and applies
        // it through configure.
        initRollbar(context);
        updateRollbarCustomData(context);

        // Only need to call this once, the first time through
        if(mBeaconManager == null) {
            // getInstanceForApplication hands back the library's shared manager. The parser is
            // added only while no consumer is bound to it.
            mBeaconManager = BeaconManager.getInstanceForApplication(this);
            if (mBeaconManager != null && !mBeaconManager.isAnyConsumerBound()) {
                mBeaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout(getString(R.string.beacon_layout)));
            }
            else {
                Log.d("IBeacon", "Consumer already bound.");
            }
        }

        // Clear the last booth selection.
        SharedPreferences.Editor state = prefs.edit();
        // The booth choice lives only for one process run, so each start drops it.
        state.remove("selectedBooth");

        // Skip the splash screen image the first time the app is launched.
        if (prefs.getBoolean("initialLaunch", true)) {
            state.putBoolean("initialLaunch", false);
            state.putBoolean("skipSplashScreen", true);
        }
        // commit writes the removal and the flags synchronously before the app goes on.
        state.commit();

        // Assigned after the Rollbar setup above, which uses the context passed in rather than
        // getContext.
        ctx = FMApplication.this;
        disableStrictMode();
        // The loader is initialized on a background thread, so it may finish after onCreate
        // returns. It reads getContext, which is why ctx is set first.
        initUniversalImageLoaderSync();

        stoppedActivities = 0;
        resumedActivities = 0;
        pausedActivities = 0;

        // Clear any queued splash screen data
        SplashScreenFragment.Queue.clear(this);

        // The receivers take the start and stop requests sent by the static helpers below. Local
        // broadcasts stay inside the process and are delivered on the main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            startMonitoringReceiver, new IntentFilter("startMonitoring"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
            stopMonitoringReceiver, new IntentFilter("stopMonitoring"));

        // Builds the Evernote session once and registers it as the library singleton for the rest
        // of the app.
        new EvernoteSession.Builder(this)
                .setEvernoteService(EVERNOTE_SERVICE)
                .setSupportAppLinkedNotebooks(SUPPORT_APP_LINKED_NOTEBOOKS)
                .setForceAuthenticationInThirdPartyApp(true)
                .build(EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET)
                .asSingleton();
    }

    private BroadcastReceiver startMonitoringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact extra foreground selects foreground scanning. For example, a
            // broadcast from an activity other than ScreenRendererActivity carries no extra, so
            // monitoring starts in background mode.
            if (intent.getStringExtra("message") != null && intent.getStringExtra("message").equals("foreground")) {
                startMonitoring(false);
            }
            else {
                startMonitoring(true);
            }
        }
    };

    private BroadcastReceiver stopMonitoringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop requests carry no data. The work happens only if the manager is currently
            // bound.
            stopMonitoring();            
        }
    };

    /**
     * Sends the start request tagged foreground when the caller is a ScreenRendererActivity, and
     * untagged otherwise.
     */
    public static void startMonitoringBeacons(Activity activity) {
        Intent intent = new Intent("startMonitoring");
        if(activity instanceof ScreenRendererActivity) {
            intent.putExtra("message", "foreground");
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
    
    public static void stopMonitoringBeacons(final Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stopMonitoring"));
    }

    /**
     * Builds the same Rollbar config as the one-argument overload, but the person data comes from
     * the given token and options. Any failure is printed and the current Rollbar state is kept.
     */
    public static void updateRollbarCustomData(Context ctx, String accessToken, JSONObject options) {
        try {
            // True when the app was built with the debuggable flag, which reports errors under the
            // debug environment.
            boolean isDevMode = ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", MODE_PRIVATE);

            rollbarConfig = ConfigBuilder
                .withAccessToken(ctx.getString(R.string.rollbar_api_key))
                .environment(isDevMode ? "debug" : "production")
                .handleUncaughtErrors(prefs.getBoolean("acceptErrorReporting", false))
                .person(new PersonProvider(accessToken, options ))
                .client(new ClientProvider(ctx))
                .custom(new CustomRollbarProvider(ctx))
                .build();

            // Re-use the existing instance
            if(rollbar == null) {
                // The first call creates the instance and its permission handler. Later calls only
                // swap the config, so the handler and its activity are kept.
                rollbar = Rollbar.init(rollbarConfig);
                handler = new CoreAppRollbarPermissionHandler(ctx.getApplicationContext());
                rollbar.setPermissionHandler(handler);
            }
            else {
                rollbar.configure(rollbarConfig);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, except PersonProvider is built from the context alone.
     */
    public static void updateRollbarCustomData(Context ctx) {
        try {
            boolean isDevMode = ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", MODE_PRIVATE);
 
            rollbarConfig = ConfigBuilder
                .withAccessToken(ctx.getString(R.string.rollbar_api_key))
                .environment(isDevMode ? "debug" : "production")
                .handleUncaughtErrors(prefs.getBoolean("acceptErrorReporting", false))
                .person(new PersonProvider(ctx))
                .client(new ClientProvider(ctx))
                .custom(new CustomRollbarProvider(ctx))
                .build();

            // Re-use the existing instance
            if(rollbar == null) {
                rollbar = Rollbar.init(rollbarConfig);
                handler = new CoreAppRollbarPermissionHandler(ctx.getApplicationContext());
                rollbar.setPermissionHandler(handler);
            }
            else {
                rollbar.configure(rollbarConfig);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the name, it installs a StrictMode thread policy through reflection. The policy
     * detects all violations except disk reads and writes and logs any it finds, and it applies to
     * the calling thread.
     */
    public static void disableStrictMode() {
        try {
            // Disable StrictMode
            Class<?> strictModeClass = Class.forName("android.os.StrictMode", true, Thread.currentThread().getContextClassLoader());
            Class<?> strictModeThreadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread().getContextClassLoader());
            Class<?> threadPolicyBuilderClass = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true, Thread.currentThread().getContextClassLoader());
            Method setThreadPolicyMethod = strictModeClass.getMethod("setThreadPolicy", strictModeThreadPolicyClass);
            Method detectAllMethod = threadPolicyBuilderClass.getMethod("detectAll");
            Method permitDiskReadsMethod = threadPolicyBuilderClass.getMethod("permitDiskReads");
            Method permitDiskWritesMethod = threadPolicyBuilderClass.getMethod("permitDiskWrites");
            Method penaltyLogMethod = threadPolicyBuilderClass.getMethod("penaltyLog");
            Method buildMethod = threadPolicyBuilderClass.getMethod("build");
            Object threadPolicyBuilderObject = threadPolicyBuilderClass.getConstructor().newInstance();
            threadPolicyBuilderObject = detectAllMethod.invoke(threadPolicyBuilderObject);
            threadPolicyBuilderObject = permitDiskReadsMethod.invoke(threadPolicyBuilderObject);
            threadPolicyBuilderObject = permitDiskWritesMethod.invoke(threadPolicyBuilderObject);
            threadPolicyBuilderObject = penaltyLogMethod.invoke(threadPolicyBuilderObject);
            Object threadPolicy = buildMethod.invoke(threadPolicyBuilderObject);
            // setThreadPolicy is static, so the receiver passed to invoke is ignored.
            setThreadPolicyMethod.invoke(strictModeClass, threadPolicy);
        }
        catch(Exception e) {
            // Any lookup or invoke failure is logged as a warning, and the thread policy is left
            // as it was.
            Log.w("disableStrictMode", e);
        }
    }

    /**
     * Returns true when at least one activity can handle the bare action. MATCH_DEFAULT_ONLY
     * limits the match to activities that accept the default category.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Replaces any earlier route. Passing null has the same effect as clearSavedRoute.
     */
    public static void saveRoute(MapRoute r) {
        route = r;
    }

    public static void clearSavedRoute() {
        route = null;
    }
    
    public static MapRoute getRoute() {
        return route;
    }
    
    /**
     * Returns the application set in onCreate, or null if called earlier.
     */
    public static Context getContext() {
        return ctx;
    }
    
    private void initUniversalImageLoaderSync() {
        new InitUniversalImageLoaderTask().execute();
    }

    /**
     * Runs initUniversalImageLoader off the main thread.
     */
    private class InitUniversalImageLoaderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            initUniversalImageLoader();
            return null;
        }
    }

    private void initUniversalImageLoader() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The image loader's configuration comes from SyncEngine and is built with the application
        // context.
        imageLoader.init(SyncEngine.getImageLoaderConfig(getContext()));
    }

    /**
     * Sends a caught exception to Rollbar unless it is a network error or a missing-table database
     * error. Failures inside this method are printed and never thrown back to the caller.
     */
    public static void handleSilentException(final Throwable e) {
        try {
            // A null message becomes empty, so the check below cannot throw. A SQLiteException
            // without a message is therefore reported.
            String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase();

            // Network related errors and errors about missing tables are not reported.
            if(
                    e instanceof UnknownHostException ||
                    e instanceof SSLException ||
                    e instanceof SocketTimeoutException ||
                    e instanceof ConnectException ||
                    (e instanceof SQLiteException && (message.contains("no such table")))
            ) {
                // Nothing
            }
            else {
                // Make sure the Rollbar instance is ready for reporting
                if(rollbar == null) {
                    // Both getSafeContext and getContext give the application context here, set in
                    // onCreate.
                    initRollbar(getSafeContext(getContext()));
                }

                // Each report gets its own new thread so the caller is not blocked while Rollbar
                // logs. An error thrown by the log call is printed on that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rollbar.log(e);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sends a plain text message to Rollbar, creating the instance first if needed. No filtering
     * is applied.
     */
    public static void reportMessage(final String error) {
        try {
            // Make sure the Rollbar instance is ready for reporting
            if(rollbar == null) {
                initRollbar(getSafeContext(getContext()));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        rollbar.log(error);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when an activity stops. When stopped catches up with resumed, the splash screen data
     * is queued. For example, with 3 resumed and 2 stopped, the third stop makes both 3 and
     * triggers the enqueue.
     */
    public static void activityStopped(Context ctx) {
        stoppedActivities++;
        if(resumedActivities == stoppedActivities) {
            // All activities stopped
            SplashScreenFragment.Queue.enqueue(ctx);
        }
    }


    public static void activityPaused() {
        pausedActivities++;
    }


    /**
     * Called when an activity resumes. An app open is logged only when resumed exceeds stopped by
     * exactly one and the caller asks for it. For example, a cold start goes from 0 resumed and 0
     * stopped to 1 and 0, a difference of 1, so it logs. A second activity resuming before any
     * stop makes the difference 2, so it does not.
     */
    public static void activityResumed(Context ctx, boolean enqueueOpenSponsor) {
        resumedActivities++;
        if((resumedActivities-stoppedActivities) == 1 && enqueueOpenSponsor) {
            // this is the first activity coming to foreground
            SponsorGraphics.logAppOpen(ctx);
        }
    }

    /**
     * Builds a Rollbar config without the custom provider. On an existing instance this config
     * replaces the current one through configure, so calling it after updateRollbarCustomData
     * drops the custom data.
     */
    public static void initRollbar(Context ctx) {
        boolean isDevMode = ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        SharedPreferences localPrefs = ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", MODE_PRIVATE);

        rollbarConfig = ConfigBuilder
            .withAccessToken(ctx.getString(R.string.rollbar_api_key))
            .environment(isDevMode ? "debug" : "production")
            .handleUncaughtErrors(localPrefs.getBoolean("acceptErrorReporting", false))
            .person(new PersonProvider(ctx))
            .client(new ClientProvider(ctx))
            .build();

        // Re-use the existing instance
        if(rollbar == null) {
            rollbar = Rollbar.init(rollbarConfig);
            handler = new CoreAppRollbarPermissionHandler(ctx.getApplicationContext());
            rollbar.setPermissionHandler(handler);
        }
        else {
            rollbar.configure(rollbarConfig);
        }
    }

    /**
     * Rollbar asks this handler before reporting. canReport reads the preference on every call, so
     * a change to acceptErrorReporting applies at the next check.
     */
    static class CoreAppRollbarPermissionHandler implements RollbarPermissionHandler {

        Context ctx;
        Activity activity;

        /**
         * Holds the application context. The activity stays null until setActivity is called.
         */
        public CoreAppRollbarPermissionHandler(Context ctx) {
            this.ctx = ctx;
            // An activity will be set later
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean canReport() {
            SharedPreferences localPrefs = ctx.getSharedPreferences("GlobalPrefs", MODE_PRIVATE);
            return localPrefs.getBoolean("acceptErrorReporting", false);
        }

        @Override
        public void requestPermission(PermissionResponseHandler responseHandler) {
            SharedPreferences localPrefs = ctx.getSharedPreferences("GlobalPrefs", MODE_PRIVATE);

            // There are three outcomes. If the preference is missing, the user is asked through
            // the stored activity. If it is true, the handler reports granted, and if it is false,
            // denied.
            if (localPrefs.contains("acceptErrorReporting")) {
                if (localPrefs.getBoolean("acceptErrorReporting", false)) {
                    responseHandler.onGranted();
                }
                else {
                    responseHandler.onDenied();
                }
            }
            else {
                // Ask the user whether errors may be reported
                ShellUtils.requestErrorReporting(activity, responseHandler);
            }
        }
    }

    /**
     * Falls back to the application context when the given context is null.
     */
    public static Context getSafeContext(Context context) {
        // Lets callers pass a possibly null context and still get the application one.
        return context == null ? getContext() : context;
    }

    /**
     * Called by the beacon manager after bind in startMonitoring connects. It starts monitoring
     * every region from the list and sends monitor events to this class's callbacks.
     */
    @Override
    public void onBeaconServiceConnect() {
        IBeaconManger.getRegionsListSync(ctx, new IBeaconManger.IBeaconRegionsListener() {
            @Override
            public void gotRegionsList(ArrayList<Region> regions) {
                for (Region region : regions) {
                    try {
                        // A region that fails to start is logged by its ID, and the loop goes on
                        // with the rest.
                        mBeaconManager.startMonitoringBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        Log.d(TAG, "FMApplication onBeaconServiceConnect() Error starting monitoring for region: " + region.getUniqueId());
                    }
                }
                // Each notifier method forwards to the BootstrapNotifier method of the same name,
                // so direct monitoring and RegionBootstrap share one handling path.
                mBeaconManager.setMonitorNotifier(new MonitorNotifier() {
                    @Override
                    public void didEnterRegion(Region region) {
                        FMApplication.this.didEnterRegion(region);
                    }

                    @Override
                    public void didExitRegion(Region region) {
                        FMApplication.this.didExitRegion(region);
                    }

                    @Override
                    public void didDetermineStateForRegion(int i, Region region) {
                        FMApplication.this.didDetermineStateForRegion(i, region);
                    }
                });
            }
        });
    }

    /**
     * Runs only while this class is bound. Each region is stopped one at a time; a failure is
     * logged and the loop moves on to the rest.
     */
    private void stopMonitoring() {
        if (mBeaconManager != null && mBeaconManager.isBound(this)) {
            IBeaconManger.getRegionsListSync(this, new IBeaconManger.IBeaconRegionsListener() {
                @Override
                public void gotRegionsList(ArrayList<Region> regions) {
                    for (Region region : regions) {
                        try {
                            mBeaconManager.stopMonitoringBeaconsInRegion(region);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "Error stopping monitoring for region: " + region.getUniqueId());
                        }
                    }

                    // Disables the bootstrap so it sends no more region callbacks, then unbinds
                    // from the manager.
                    if (mRegionBootstrap != null) {
                        mRegionBootstrap.disable();
                        mRegionBootstrap = null;
                    }
                    mBeaconManager.unbind(FMApplication.this);
                    // Nulling the manager makes startMonitoring fetch the shared instance again
                    // next time, and it turns setBackgroundScanMode into a no-op in the meantime.
                    mBeaconManager = null;
                    isMonitoring = false;
                }
            });
            // Tells the region handling that every region has been exited.
            IBeaconManger.exitAllRegionsSync(this);
        }
    }

    /**
     * Does nothing if already bound. A second foreground request while monitoring therefore leaves
     * the scan mode unchanged; setBackgroundScanMode handles switching.
     */
    private void startMonitoring(final boolean isInBackground) {
        if (mBeaconManager == null) {
            mBeaconManager = BeaconManager.getInstanceForApplication(this);
        }
        if (mBeaconManager != null && !mBeaconManager.isBound(this)) {
            try {
                // The library's debug logging follows the app's dev mode.
                BeaconManager.setDebug(SyncEngine.isDevMode(this));
                mBeaconManager.setBackgroundBetweenScanPeriod(BEACON_BACKGROUND_SCAN_PERIOD);
                mBeaconManager.setForegroundBetweenScanPeriod(BEACON_FOREGROUND_SCAN_PERIOD);
                
                // Kept in a field so the power saver stays referenced while monitoring runs.
                mBackgroundPowerSaver = new BackgroundPowerSaver(this);
                // bind connects asynchronously, and onBeaconServiceConnect runs once the
                // connection is made.
                mBeaconManager.bind(this);
                mBeaconManager.setBackgroundMode(isInBackground);

                IBeaconManger.getRegionsListSync(this, new IBeaconManger.IBeaconRegionsListener() {
                    @Override
                    public void gotRegionsList(ArrayList<Region> regions) {
                        // The bootstrap reports region entry and exit for the listed regions
                        // through this class's BootstrapNotifier methods.
                        mRegionBootstrap = new RegionBootstrap(FMApplication.this, regions);
                        isMonitoring = true;
                    }
                });
            } catch (Exception e){
                // Any setup failure is printed and passed to handleSilentException.
                e.printStackTrace();
                handleSilentException(e);
            }
        }
    }

    private BackgroundPowerSaver mBackgroundPowerSaver;

    /**
     * Also hands the activity to the Rollbar permission handler when one exists, so the reporting
     * prompt uses it.
     */
    public static void setActivity(Activity activity) {
        FMApplication.activity = activity;
        if (handler != null) {
            handler.setActivity(FMApplication.activity);
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        // The region is handled before its ID is recorded, so isInRegion is still false for it
        // while the handler runs.
        IBeaconManger.handleRegionEntrySync(this, activity, region);
        activeRegions.add(region.getUniqueId());
    }

    @Override
    public void didExitRegion(Region region) {
        // Removes one recorded occurrence of the region ID after the exit is handled.
        IBeaconManger.handleRegionExitSync(this, activity, region);
        activeRegions.remove(region.getUniqueId());
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        // intentionally do nothing
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // intentionally do nothing
    }

    /**
     * Compares against the unique IDs recorded by didEnterRegion.
     */
    public static boolean isInRegion(String regionString) {
        return activeRegions.contains(regionString);
    }

    /**
     * Specifies whether or not the app is in background so it can adjust the scan rate accordingly
     * @param isInBackground true will notify the beacon service that the app is in background
     *
     * Scan rates are set in {@link #BEACON_FOREGROUND_SCAN_PERIOD} and
     * {@link #BEACON_BACKGROUND_SCAN_PERIOD}
     */
    public void setBackgroundScanMode(boolean isInBackground) {
        // Does nothing while no manager exists, which is before startMonitoring and after
        // stopMonitoring.
        if(mBeaconManager != null) {
            new SetBackgroundScanModeTask(mBeaconManager, FMApplication.this, isInBackground)
                .execute();
        }
    }

    /**
     * The static class takes the manager and consumer as arguments instead of reaching into the
     * outer instance.
     */
    private static class SetBackgroundScanModeTask extends AsyncTask<Void, Void, Void> {
        private BeaconManager beaconManager;
        private BeaconConsumer beaconConsumer;
        private boolean isInBackground;
        public SetBackgroundScanModeTask(BeaconManager beaconManager,
                                         BeaconConsumer beaconConsumer, boolean isInBackground) {
            this.beaconManager = beaconManager;
            this.beaconConsumer = beaconConsumer;
            this.isInBackground = isInBackground;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Applies the mode only while the consumer is still bound, since monitoring may have
            // stopped before the task ran.
            if(beaconManager != null && beaconManager.isBound(beaconConsumer)) {
                beaconManager.setBackgroundMode(isInBackground);
            }
            return null;
        }
    }

    /**
     * Returns the activity last set through setActivity, or null.
     */
    public static Activity getActivity() {
        return activity;
    }
}
