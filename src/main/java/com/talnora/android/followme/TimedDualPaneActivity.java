/*
 * Base activity for a two-pane screen that themes the flexible action bar, records how long a
 * timed action stays on screen, and handles splash screen, text-to-speech and immersive mode.
 * onCreate sets the layout and builds the action bar modules. It then calls initFragments to size
 * the panes at one third and two thirds. onBackPressed toggles the visibility of those panes.
 * Between onResume and onPause, a timed action set through the setters is started and stopped in
 * UserDatabase. A single static text-to-speech instance is shared by all instances and is stopped
 * in onStop.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;

import java.util.Map;

public class TimedDualPaneActivity extends FlexibleActionBarActivity {
    public static final String AB_TWEET = "Tweet";
    public static final String AB_SAVE = "Save";
    public static final String AB_SYNC = "Sync";
    public static final String AB_ADD = "Add";
    public static final String AB_FILTER = "Filter";
    public static final String AB_SEARCH = "Search";
    public static final String AB_MESSAGE = "Message";
    public static final String AB_CLOSE = "Close";
    public static final String AB_FAVORITE = "Favorite";
    public static final String AB_VISITED = "Visited";
    public static final String AB_ACTIONS = "Actions";
    public static final String AB_SEND = "Send";
    public static final String AB_TIPSHEET = "Tip Sheet";
    public static final String AB_SETTINGS = "Settings";

    /**
     * Together these identify what is timed between resume and pause. They are set through the
     * protected setters below.
     */
    private String timedAction;
    private String timedId;
    private String timedSubId;
    private String secondaryId;

    /**
     * Static, so each onCreate replaces the instance for all activities, and speakText uses the
     * most recent one.
     */
    private static FMTextToSpeech textToSpeech;

    boolean logResumes = true;
    /**
     * True when the launch intent carries a "linkedDirectly" extra, whatever its value. It stops
     * back from restoring the left pane.
     */
    boolean linkedDirectly;
    
    private boolean emmersiveModeEnabled;

    /** Quick Access Bar added to layout of this object if enabled */
    protected QuickAccessModule quickAccessBar;
    protected DefaultModule defaultBar;
    /**
     * Read only in onCreate, so a subclass that wants no quick access bar must set this false
     * before this onCreate runs.
     */
    protected boolean quickAccessBarEnabled = true;

    // set for MSA activities; timed stats are skipped for them
    protected boolean isMSAActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initFragments looks up the pane views.
        setContentView(R.layout.dual_pane_generic);

        textToSpeech = new FMTextToSpeech(this);

        if (actionBar != null) {
            Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(this);
            // Color.parseColor throws IllegalArgumentException for a malformed theme color.
            // Without the variable, a fixed default color is used.
            if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
                actionBar.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
            } else {
                actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
            }

            defaultBar = new DefaultModule(this);
            defaultBar.setIconEnabled(false);
            quickAccessBar = QuickAccessModule.getInstance(this);
            defaultBar.setAnchorId(quickAccessBar.getId());
            QuickAccessModule.styleSuperBar(quickAccessBar, themeVariables);
            
            // The quick access bar goes in the bottom control bar only when the feature flag
            // (default true) is on and the bar is enabled. Otherwise the control bar is switched
            // off.
            boolean isBarOnBottom = SyncEngine.isFeatureEnabled(this, "quickBarOnBottom", true);
            if (isBarOnBottom && quickAccessBarEnabled) {
                quickAccessBar.setInControlBar(true);
                actionBar.setControlBarEnabled(true);
            } else {
                quickAccessBar.setInControlBar(false);
                actionBar.setControlBarEnabled(false);
            }

            // When enabled, the quick access module is added before the default module.
            if (quickAccessBarEnabled) {
                actionBar.addModule(quickAccessBar);
            }

            actionBar.addModule(defaultBar);
            
            //Sets anchor if drop shadow needs to trigger on same modules
            defaultBar.setAnchorId(quickAccessBar.getId());
        }

        initFragments();
    }

    FrameLayout leftFragment;
    FrameLayout rightFragment;
    Bundle extras;
    String leftFragmentTag;
    String rightFragmentTag;

    protected void initFragments() {
        // Extras come from the launching intent and are null when it had none.
        extras = getIntent().getExtras();
        linkedDirectly = extras != null && extras.containsKey("linkedDirectly");
        leftFragment = (FrameLayout)findViewById(R.id.leftFragment);

        // A width of 0 with weights 1 and 2 splits the row by weight. On a 900 px wide layout, the
        // left pane gets 300 px and the right pane gets 600 px.
        leftFragment.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        rightFragment = (FrameLayout)findViewById(R.id.rightFragment);
        rightFragment.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // leave it to child classes to decide how to respond to this
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // When the right fragment exists but its pane is hidden, the back stack is popped first.
        // This does not return, so the left pane check below still runs.
        if (fragmentManager.findFragmentByTag(rightFragmentTag) != null && rightFragment.getVisibility() == View.GONE) {
            fragmentManager.popBackStack();
        }

        // With the left pane hidden and the activity not linked directly, back reveals the left
        // pane instead of leaving. On a single-pane layout the right pane is then hidden so only
        // one pane shows. Otherwise normal back handling runs.
        if (leftFragment.getVisibility() == View.GONE && !linkedDirectly) {
            leftFragment.setVisibility(View.VISIBLE);
            if (!Theming.displayMultiPane(this))
                rightFragment.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected boolean isLeftFragVisible() {
        return leftFragment.getVisibility() == View.VISIBLE;
    }

    protected boolean isRightFragVisible() {
        return rightFragment.getVisibility() == View.VISIBLE;
    }

    protected void setTimedAction(String value) {
        timedAction = value;
    }

    protected void setTimedId(String value) {
        timedId = value;
    }

    protected void setTimedSubId(String value) {
        timedSubId = value;
    }

    protected void setSecondaryId(String value) {
        secondaryId = value;
    }

    public String getSecondaryId() {
        // Falls back to timedId when no secondary id was set.
        return secondaryId != null ? secondaryId : timedId;
    }

    protected String getTimedAction() {
        return timedAction;
    }

    /**
     * A one-shot flag: onPostResume skips splash handling once and then resets it.
     */
    boolean disableSplashScreen = false;
    public void disableSplashScreen() {
        disableSplashScreen = true;
    }
    public void enableSplashScreen() {
        disableSplashScreen = false;
    }

    @Override
    protected void onResume() {
        // Timing starts before super.onResume. It runs only when a show abbreviation exists, this
        // is not an MSA activity, and a timed action was set.
        if (SyncEngine.abbreviation(this) != null && !isMSAActivity && timedAction != null) {
            UserDatabase.timeAction(this, timedAction, timedId, timedSubId);
        }

        super.onResume();

        if (actionBar != null && quickAccessBar != null) {
            // Needs defaultBar, which is created together with quickAccessBar in onCreate.
            quickAccessBar.setDropShadowTarget(defaultBar.getModuleView());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (!disableSplashScreen) {
            FMApplication.activityResumed(this, true);
            SplashScreenFragment.handleResume(this);
        } else {
            disableSplashScreen = false;
        }
    }

    @Override
    protected void onPause() {
        // Stops timing with the current field values. Changing the timed ids while resumed
        // therefore makes the stop use different ids than the start.
        if (SyncEngine.abbreviation(this) != null && !isMSAActivity && timedAction != null) {
            UserDatabase.stopTimingAction(this, timedAction, timedId, timedSubId);
        }

        FMApplication.activityPaused();

        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        FMApplication.activityStopped(this);

        // Stops the shared static instance, which may have been created by another activity.
        textToSpeech.stop();
    }

    /**
     * Does nothing until some instance's onCreate has created the engine.
     */
    protected static void speakText(String text) {
        if (textToSpeech != null)
            textToSpeech.speakText(text);
    }

    protected ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    protected ListAdapter getListAdapter() {
        return getListView().getAdapter();
    }

    /**
     * Also refreshes the empty view so it matches the new adapter.
     */
    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
        updateEmptyTextView(adapter);
    }

    /**
     * Requires the layout to contain a TextView with the id android.R.id.empty.
     */
    protected void setEmptyText(String text) {
        ((TextView) findViewById(android.R.id.empty)).setText(text);
    }

    /**
     * Shows the empty view for a null or zero-count adapter and hides it otherwise. Layouts
     * without that view are left alone.
     */
    protected void updateEmptyTextView(ListAdapter adapter) {
        if(findViewById(android.R.id.empty) != null) {
            if (adapter == null || adapter.getCount() == 0) {
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            } else {
                findViewById(android.R.id.empty).setVisibility(View.GONE);
            }
        }
    }

    protected Drawable getActionBarDrawable(int id) {
        return Theming.getActionBarDrawable(this, id);
    }

    protected Drawable getActionBarDrawable(int allianceResId, int fmResId) {
        return Theming.getActionBarDrawable(this, allianceResId, fmResId);
    }

    /**
     * Can be called from any thread. The title is set on the UI thread, where views must be
     * touched, and abbrev is final so the Runnable can capture it.
     */
    protected void setActionBarTitleOnUiThread(final String abbrev) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                defaultBar.setTitle(abbrev);
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result clears the splash queue, and super is called.
        super.onActivityResult(requestCode, resultCode, data);
        SplashScreenFragment.Queue.clear(this);
    }
    
    public void enableImmersiveMode() {
        // Flags are applied only on KitKat (API 19) and newer, and emmersiveModeEnabled is set
        // only there. On older versions the focus handler therefore does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
            
            emmersiveModeEnabled = true;
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Reapplies sticky immersive flags each time the window regains focus, because the system
        // can clear them while focus is elsewhere, for example behind a dialog.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && emmersiveModeEnabled && hasFocus){
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        }
    }
}
