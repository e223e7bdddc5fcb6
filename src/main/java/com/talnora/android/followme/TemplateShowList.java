/*
 * Builds the markup for the show list page from the "msa_shell" template, grouping shows into
 * titled sections, and supplies the toolbar buttons for that page. The constructor turns the
 * "filter" parameter into the installed and browse flags. Those flags decide which shows
 * generateShowList skips, which empty-list message it shows, and which buttons populateMenu and
 * populateSecondaryMenu add. generateShowList fills template variables and parses nested blocks
 * innermost first: logo, title, subtext, then show. It closes a section only when the group
 * changes or the list ends, then parses "main" and returns the output.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.aas_meetings.R;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TemplateShowList extends ShowListController {
    public static final String TAG = "TemplateShowList";

    public TemplateShowList(PanesActivity _activity, Map<String, String> _params,
                     ShellController _parentController) {
        super(_activity, _params, _parentController);
        if (_params != null) {
            // A missing key leaves filter null, and because equals is called on the literals, null
            // simply makes both flags false.
            String filter = null;
            if (_params.containsKey("filter")) {
                filter = _params.get("filter");
            }

            isInstalledList = "installed".equals(filter);
            isBrowseList = "browse".equals(filter);
        }
    }

    @Override
    public String generateShowList(List<FMShow> shows) {
        // Returns null without rendering anything if the shell template can't be loaded, so
        // callers must handle a null page.
        Template main = FMTemplateTheme.getTemplate(activity, "Msa", "msa_shell", null);
        if(main == null) {
            return null;
        }

        // The month abbreviation follows the device's default locale.
        SimpleDateFormat fmt = new SimpleDateFormat("MMM dd, yyyy");

        // Holds the groups that have at least one parsed show. It decides whether a section block
        // is emitted at a group change or at the end, and whether the empty-list message appears.
        List<String> sectionsrendered = new ArrayList<String>();
        if (shows != null) {
            try {
                if (shows.size() > 0) {
                    FMShow s = shows.get(0);
                    // Seeded from the first show even if that show is later filtered out. A
                    // section whose shows were all skipped is never emitted, because its group
                    // never enters sectionsrendered.
                    String cursection = s.group;
                    String sectionname = "";

                    // Names of icons bundled under the app's assets/cache folder, listed once
                    // before the loop rather than per show.
                    List<String> cacheFiles = Arrays.asList( activity.getAssets().list("cache") );

                    String installedString = ShellUtils.localizeString(activity, "Installed Shows");
                    String featuredString = ShellUtils.localizeString(activity, "Featured Shows");
                    String upcomingString = ShellUtils.localizeString(activity, "Upcoming Shows");
                    String currentString = ShellUtils.localizeString(activity, "Current Shows");
                    String pastString = ShellUtils.localizeString(activity, "Past Shows");

                    for (FMShow show : shows) {
                        boolean isInstalled = "installed".equals(show.group);

                        // Browse lists drop installed shows, and installed lists keep only
                        // installed ones. Skipping happens before the group check, so a filtered
                        // show never closes a section.
                        if (isInstalled && isBrowseList
                            || !isInstalled && isInstalledList) {
                            continue;
                        }

                        // Groups are compared by value, so equal group strings held in distinct
                        // objects count as the same section.
                        if (!TextUtils.equals(cursection, show.group)) {
                            // Maps the group being closed, not the new one, to its localized
                            // title. An unknown group keeps the previous sectionname.
                            if (cursection.equals("past")) {
                                sectionname = pastString;
                            } else if (cursection.equals("current")) {
                                sectionname = currentString;
                            } else if (cursection.equals("upcoming")) {
                                sectionname = upcomingString;
                            } else if (cursection.equals("featured")) {
                                sectionname = featuredString;
                            } else if (cursection.equals("installed")) {
                                sectionname = installedString;
                            }

                            // The section block wraps the show blocks parsed since the last
                            // section parse, so it is parsed only after its shows and only if that
                            // group rendered any.
                            if (sectionsrendered.contains(cursection)) {
                                main.assign("GROUPTYPE", cursection);
                                main.assign("GROUPTITLE", sectionname);
                                main.parse("main.section");
                            }

                            // Example with a browse filter and groups installed, current, current,
                            // past: the installed show is skipped. At the first current show,
                            // cursection moves from installed to current with nothing emitted. At
                            // the past show, the Current Shows section is parsed around the two
                            // current shows, and the past section is closed after the loop.
                            cursection = show.group;
                        }

                        // The literal text "null" is treated the same as having no icon.
                        if (show.icon != null && !"null".equals(show.icon)) {
                            // Example: abbreviation "ab_cd" looks for "ab-cd.png". Sources are
                            // tried in order: a file in the shell files dir, a bundled asset, a
                            // locally cached copy of show.icon, and finally the remote URL itself
                            // after ImageCaching is asked to cache it.
                            String filename = show.abbreviation.replace("_", "-") + ".png";
                            File cachedIcon = new File(ShellUtils.getShellFilesDir(activity), filename);
                            String icon = null;
                            if (cachedIcon.exists()) {
                                icon = cachedIcon.getPath();
                            } else if (cacheFiles.contains(filename)) {
                                icon = "file:///android_asset/cache/" + filename;
                            } else {
                                Uri src = ImageCaching.localURLForURL(activity, show.icon, false);
                                if (src != null) {
                                    icon = src.toString();
                                } else {
                                    ImageCaching.cacheURL(activity, show.icon, null);
                                    icon = show.icon;
                                }
                            }

                            if (icon != null && !("null".equals(icon))) {
                                if (icon.startsWith("/")) {
                                    icon = "file://" + icon;
                                } else if (! (icon.startsWith("file://") || icon.startsWith("http"))) {
                                    icon = "file://" + icon;
                                }
                            }

                            // The logo block is parsed only for a non-empty URL, so a show without
                            // one renders with no logo element.
                            if (icon != null && !("null".equals(icon)) && (icon.length() > 0)) {
                                main.assign("LOGOURL", icon);
                                main.parse("main.section.show.logo");
                            }
                        }

                        // shortName wins over name when it is present.
                        main.assign("TITLE", show.shortName != null ? show.shortName : show.name);
                        main.parse("main.section.show.title");

                        // Start and end are joined as "start - end" in the MMM dd, yyyy pattern. A
                        // null date throws, and the catch below then ends rendering of the
                        // remaining shows.
                        String subtext = fmt.format(show.startDate.getTime()) + " - " + fmt.format(show.endDate.getTime());
                        main.assign("SUBTEXT", subtext);
                        // Locked shows get a lock adornment, and the lock logo at server URL + "/"
                        // + abbreviation + "/lockdatalogo" is requested for caching.
                        if (show.locked) {
                            main.assign("ADORNMENT", "locked");
                            main.parse("main.section.show.subtext.adornment");

                            String url = SyncEngine.getServerUrl(activity);
                            url += "/" + show.abbreviation + "/lockdatalogo";
                            ImageCaching.cacheURL(activity, url, null);
                        }
                        // Parsed after the optional adornment so that the adornment ends up inside
                        // the subtext block.
                        main.parse("main.section.show.subtext");

                        main.assign("SHOWURL", "openshow://" + show.abbreviation);
                        main.assign("SHOWDESC", show.description != null ? show.description : "");
                        main.parse("main.section.show");

                        // Records the group once it has a parsed show, which marks its section for
                        // emission.
                        if (!sectionsrendered.contains(show.group)) {
                            sectionsrendered.add(show.group);
                        }
                    }

                    // Closes the last open section, which no group change inside the loop can
                    // trigger.
                    if (sectionsrendered.contains(cursection)) {
                        if (cursection.equals("past")) {
                            sectionname = pastString;
                        } else if (cursection.equals("current")) {
                            sectionname = currentString;
                        } else if (cursection.equals("upcoming")) {
                            sectionname = upcomingString;
                        } else if (cursection.equals("featured")) {
                            sectionname = featuredString;
                        } else if (cursection.equals("installed")) {
                            sectionname = installedString;
                        }

                        main.assign("GROUPTYPE", cursection);
                        main.assign("GROUPTITLE", sectionname);
                        main.parse("main.section");
                    }
                }
            } catch (Exception e) {
                // A failure, such as listing assets, stops the loop but keeps what was already
                // parsed, and the page is still finished below.
                e.printStackTrace();
            }
        }

        // No section was rendered, because the list was empty or everything was filtered out. Only
        // the two filtered lists show a message; the unfiltered list stays blank.
        if (sectionsrendered.isEmpty()) {
            if (isInstalledList) {
                String infostring = SyncEngine.localizeString(activity,
                      "noShowsInstalled",
                      "You don't have any shows installed currently.  Please <a href=\"%@://browseShows\">tap here</a> to view available shows.");
                infostring = infostring.replace("%@", SyncEngine.urlscheme(activity));
                main.assign("INFO", infostring);
                main.parse("main.info");
            } else if (isBrowseList) {
                String infostring = SyncEngine.localizeString(activity,
                                                              "noShowsAvailable",
                                                              "There are no shows currently available to download.  Please <a href=\"%@://reload\">tap here</a> to refresh data.");
                infostring = infostring.replace("%@", SyncEngine.urlscheme(activity));
                main.assign("INFO", infostring);
                main.parse("main.info");

            }
        }

        try {
            // A failure in the version footer is reported silently and does not stop the page.
            String appversion = SyncEngine.getFMVersion(activity);
            if (appversion != null) {
                main.assign("VERSION", "Follow Me v" + appversion);
                main.parse("main.version");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        try {
            // Parsing "main" last assembles every block parsed above. Any failure here returns
            // null, as a missing template does.
            main.parse("main");
            return main.out();
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return null;
    }

    @Override
    public void populateMenu(List<View> menuItems) {
        // Every button is 24 by 24 raw pixels, because LayoutParams takes pixel sizes.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);

        // Only the browse list offers the barcode scanner.
        if (isBrowseList) {
            ImageView imageView = new ImageView(activity);
            imageView.setClickable(true);
            imageView.setImageResource(R.drawable.qrcode_white);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = SyncEngine.localizeString(activity,
                                                               "scannerPermissionRequested",
                                                               "The camera permission is required for scanning barcodes.");
                    // The scanner opens only after the camera permission is granted, with the
                    // localized message shown for the request. A denial does nothing.
                    activity.getPermissionHandler()
                            .requestPermission(message,
                                               new String[] { Manifest.permission.CAMERA },
                                               new PermissionHandler.PermissionCallback() {
                                                   @Override
                                                   public void onPermissionGranted() {
                                                       Bundle args = new Bundle();
                                                       args.putBoolean("openShow", true);
                                                       Fragment searchFragment = new ScannerFragment();
                                                       // Arguments must be attached before the fragment is
                                                       // added.
                                                       searchFragment.setArguments(args);
                                                       activity.addFragment(searchFragment);
                                                   }
                                                   @Override
                                                   public void onPermissionDenied() {}
                                               });
                }
            });
            menuItems.add(imageView);
        }

        // The unfiltered list puts settings in the primary menu. The filtered lists put it in the
        // secondary menu instead, so settings appears exactly once.
        if (!(isBrowseList || isInstalledList)) {
            ImageView imageView = new ImageView(activity);
            imageView.setClickable(true);
            imageView.setImageResource(R.drawable.settings_small);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ShellUtils.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://settings"));
                }
            });
            menuItems.add(imageView);
        }

        // The sync button is added for every list type and reloads the list through reloadList.
        ImageView imageView = new ImageView(activity);
        imageView.setClickable(true);
        imageView.setImageResource(R.drawable.sync_ab);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                reloadList();
            }
        });
        menuItems.add(imageView);
    }

    @Override
    public void populateSecondaryMenu(List<View> menuItems) {
        // This is the exact complement of the primary menu's settings condition.
        if (isBrowseList || isInstalledList) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
            ImageView imageView = new ImageView(activity);
            imageView.setClickable(true);
            imageView.setImageResource(R.drawable.settings_small);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ShellUtils.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://settings"));
                }
            });
            menuItems.add(imageView);
        }
    }
}
