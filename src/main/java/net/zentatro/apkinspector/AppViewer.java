/*
 * Shows the details of one installed app as a column of collapsible cards, with open, store and
 * uninstall buttons; the launching intent supplies the package name, label, icon bytes and ORIGIN
 * extras. onCreate binds the icon card at once, gives the buttons a disabled look, and starts a
 * worker thread. The worker reads PackageInfo and the APK through PackageManager and ApkParser,
 * fills the load* model lists, and posts to the UI thread to bind each list with its loadListView*
 * and addClickListener* pair and to set the button states. onResume runs setLayoutColors, which
 * may resolve packageInfo itself and applies light or dark colors, then draws seven-day
 * foreground-time and open-count charts from UsageStatsManager and refreshes storage. The worker,
 * the UI thread and the click listeners share packageInfo, the model lists and the ListView
 * fields, and each listener indexes its list by row position.
 */
package net.zentatro.apkinspector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaredrummler.apkparser.ApkParser;
import com.jaredrummler.apkparser.exception.ParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.security.cert.CertificateException;

import net.zentatro.apkinspector.axisformatters.AppUsageXAxisFormatter;
import net.zentatro.apkinspector.axisformatters.AppUsageYAxisFormatter;
import net.zentatro.apkinspector.details.IconDetail;
import net.zentatro.apkinspector.details.intentDetail;
import net.zentatro.apkinspector.details.PermissionDetail;
import net.zentatro.apkinspector.details.signatureDetail;
import net.zentatro.apkinspector.details.storageDetail;
import net.zentatro.apkinspector.details.timingsDetail;
import net.zentatro.apkinspector.details.versionDetail;

import static net.zentatro.apkinspector.MainActivity.darkMode;

/**
 * The action buttons are wired by name from the layout to openApp, openInStore and uninstallApp,
 * so those three methods must stay public and take a single View argument.
 */
public class AppViewer extends AppCompatActivity {

    /**
     * Set by the worker thread with GET_PERMISSIONS, or by setLayoutColors with flags 0 when a
     * resume comes first; while it is null the graphs hide their cards and onResume stops early.
     */
    private PackageInfo packageInfo;
    /**
     * Both come from intent extras. AppName becomes the toolbar title and the shared APK's file
     * name; PackageName is the PackageManager lookup key and the toolbar subtitle, which openApp,
     * uninstallApp and openInStore read back as the package.
     */
    private String AppName, PackageName;
    /**
     * One-dialog-at-a-time guards for the permission long-press and the icon tap: each is set when
     * its dialog opens and cleared by that dialog's dismiss listener, so a second press while one
     * is showing does nothing.
     */
    private Boolean permissionClicked, imageClicked;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Decoded from the "AppIcon" extra bytes; the permission row click compresses it back to PNG
     * bytes to pass on to the next screen.
     */
    private Bitmap AppIcon;
    private Intent starterIntent;
    /**
     * Only fetched on API 22 (LOLLIPOP_MR1) and above, so it stays null on older releases; both
     * graph methods test for null before querying.
     */
    private UsageStatsManager usageStatsManager;
    /**
     * Starts true and turns false only when the usage-access dialog is cancelled; after that both
     * graph methods hide their cards instead of querying, and getEvents keeps the events box
     * hidden.
     */
    private boolean usageAccessAccepted = true;

    private Toolbar toolbar;
    /**
     * Each ListView field is assigned inside its loadListView* method, and the matching
     * addClickListener* method dereferences it, so the loader must run first.
     */
    private ListView iconList, versionList, permissionList, intentList, timingsList, signatureList, storageList;
    /**
     * Model lists, each replaced whole by its load* method; the adapters' getView and the click
     * listeners read the field at the time of the event, not the list they were built with.
     */
    private ArrayList<IconDetail> icons;
    private ArrayList<versionDetail> versions;
    private ArrayList<intentDetail> intents;
    private ArrayList<PermissionDetail> permissions;
    private ArrayList<signatureDetail> signatures;
    private ArrayList<timingsDetail> timings;
    private ArrayList<storageDetail> storages;

    /**
     * Maps an API level to a release name that is appended to the SDK rows; a level missing from
     * the map gets no suffix, so target 28 shows "Target SDK: 28 (PIE)" while 30 shows just
     * "Target SDK: 30".
     */
    private static Map<Integer, String> codes = new HashMap<>();

    static {
        codes.put(1, "BASE");
        codes.put(2, "BASE");
        codes.put(3, "CUPCAKE");
        codes.put(4, "DONUT");
        codes.put(5, "ECLAIR");
        codes.put(6, "ECLAIR");
        codes.put(7, "ECLAIR");
        codes.put(8, "FROYO");
        codes.put(9, "GINGERBREAD");
        codes.put(10, "GINGERBREAD");
        codes.put(11, "HONEYCOMB");
        codes.put(12, "HONEYCOMB");
        codes.put(13, "HONEYCOMB");
        codes.put(14, "ICE CREAM SANDWICH");
        codes.put(15, "ICE CREAM SANDWICH");
        codes.put(16, "JELLY BEAN");
        codes.put(17, "JELLY BEAN");
        codes.put(18, "JELLY BEAN");
        codes.put(19, "KITKAT");
        codes.put(20, "KITKAT WATCH");
        codes.put(21, "LOLLIPOP");
        codes.put(22, "LOLLIPOP");
        codes.put(23, "MARSHMALLOW");
        codes.put(24, "NOUGAT");
        codes.put(25, "NOUGAT");
        codes.put(26, "OREO");
        codes.put(27, "OREO");
        codes.put(28, "PIE");
        codes.put(29, "ANDROID 10");
    }


    /**
     * ORIGIN picks the window animation: arriving from MainActivity or permissionAppsViewer slides
     * in from the right, any other origin uses no_anim with slide_out_right. The caller must set
     * ORIGIN, since equals is called on it directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getStringExtra("ORIGIN").equals("MainActivity")) {
            overridePendingTransition(R.anim.slide_from_right, R.anim.no_anim);
        } else if(getIntent().getStringExtra("ORIGIN").equals("permissionAppsViewer")) {
            overridePendingTransition(R.anim.slide_from_right, R.anim.no_anim);
        } else {
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
        }

        starterIntent = getIntent();

        setContentView(R.layout.activity_app_viewer);

        // These extras are read once here; the icon bytes in "AppIcon" are expected to be a
        // non-null encoded bitmap, because b.length is read before decoding.
        AppName = getIntent().getStringExtra("AppName");
        PackageName = getIntent().getStringExtra("AppPackageName");

        // Used only to log SELECT_CONTENT events for the menu actions, action buttons, icon share
        // and permission rows.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // UsageStatsManager is requested only on API 22 and up, matching the version test both
        // graph methods repeat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        }

        // The icon card needs nothing from PackageManager, so it is built here on the UI thread
        // before the worker starts; loadIcon, loadListViewIcon and addClickListenerIcon must keep
        // this order because each uses what the previous one set.
        byte[] b = getIntent().getByteArrayExtra("AppIcon");
        AppIcon = BitmapFactory.decodeByteArray(b, 0, b.length);
        loadIcon(new BitmapDrawable(getResources(), AppIcon));
        loadListViewIcon();
        addClickListenerIcon();

        // The subtitle is set to the package name here and later read back as the package by
        // openApp, uninstallApp and openInStore, so changing it changes what those buttons act on.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(AppName);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setSubtitle(PackageName);
        }

        // Both guards start false; they are Boolean objects, so an unset value would throw when a
        // listener unboxes it.
        permissionClicked = false;
        imageClicked = false;

        // All three buttons start with the disabled background and text color; only the look is
        // set here, and their enabled state is decided once packageInfo is known, in the worker's
        // UI post and in setLayoutColors.
        Button GooglePlayBtn = findViewById(R.id.googlePlayBtn);
        if (MainActivity.darkMode) {
            GooglePlayBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled_dark));
            GooglePlayBtn.setTextColor(getResources().getColor(R.color.darkModeWhiteDisabled));
        } else {
            GooglePlayBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled));
            GooglePlayBtn.setTextColor(Color.WHITE);
        }
        Button OpenBtn = findViewById(R.id.openBtn);
        if (MainActivity.darkMode) {
            OpenBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled_dark));
            OpenBtn.setTextColor(getResources().getColor(R.color.darkModeWhiteDisabled));
        } else {
            OpenBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled));
            OpenBtn.setTextColor(Color.WHITE);
        }
        Button UninstallBtn = findViewById(R.id.uninstallBtn);
        if (MainActivity.darkMode) {
            UninstallBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled_dark));
            UninstallBtn.setTextColor(getResources().getColor(R.color.darkModeWhiteDisabled));
        } else {
            UninstallBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled));
            UninstallBtn.setTextColor(Color.WHITE);
        }

        // Worker thread: the PackageManager and APK work runs here, while every visibility change
        // and adapter binding is posted back with runOnUiThread. The model lists it fills are read
        // by the UI thread only inside those posts.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                final PackageManager pm = getPackageManager();

                try {
                    final ListView permissionList = findViewById(R.id.permissionsList);
                    final TextView noPermissionText = findViewById(R.id.noPermissionText);

                    final LinearLayout signatureLayout = findViewById(R.id.signatureLayout);
                    final LinearLayout intentLayout = findViewById(R.id.intentLayout);

                    // GET_PERMISSIONS is needed to fill requestedPermissions. If the package is
                    // gone, NameNotFoundException skips to the outer catch, which only logs, so no
                    // card below is filled by this thread.
                    packageInfo = pm.getPackageInfo(PackageName, PackageManager.GET_PERMISSIONS);
                    final String[] permissionsList = packageInfo.requestedPermissions;
                    // requestedPermissions is null when the app declares none; permissions then
                    // stays unbuilt and the UI post shows the no-permission text instead of
                    // binding the list.
                    if (permissionsList != null) {
                        loadPermissions(permissionsList);
                    }

                    final Integer versionCode = packageInfo.versionCode;
                    final String versionName = packageInfo.versionName;
                    final Integer targetSDK = packageInfo.applicationInfo.targetSdkVersion;
                    String targetSdkPrefix = "";
                    // Lookup example: a targetSdkVersion of 29 gives the suffix " (ANDROID 10)",
                    // and a level with no entry leaves targetSdkPrefix empty.
                    if (codes.containsKey(targetSDK)) {
                        targetSdkPrefix = " (" + codes.get(targetSDK) + ")";
                    }
                    // ApplicationInfo.minSdkVersion only exists from API 24 (N), so older devices
                    // get three version rows instead of four; the version card's fixed height
                    // follows the same test, 160 dp for four rows against 120 dp for three.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Integer minSDK = packageInfo.applicationInfo.minSdkVersion;
                        String minSdkPrefix = "";
                        if (codes.containsKey(minSDK)) {
                            minSdkPrefix = " (" + codes.get(minSDK) + ")";
                        }
                        String[] versionRows = {"Version Code: " + versionCode, "Version Name: " + versionName, "Target SDK: " + targetSDK + targetSdkPrefix, "Min SDK: " + minSDK + minSdkPrefix};
                        loadVersions(versionRows);
                    } else {
                        String[] versionRows = {"Version Code: " + versionCode, "Version Name: " + versionName, "Target SDK: " + targetSDK + targetSdkPrefix};
                        loadVersions(versionRows);
                    }

                    // Install and update times are epoch milliseconds, formatted into the timings
                    // rows after the APK parsing below.
                    final Long firstInstallTime = packageInfo.firstInstallTime;
                    final Long lastUpdateTime = packageInfo.lastUpdateTime;

                    // Opens the installed APK found through its ApplicationInfo, and closes it after
                    // this block. A read failure lands in the IOException branch, which hides the
                    // signature card and shows the no-intents text.
                    try (ApkParser apkParser = ApkParser.create(pm.getApplicationInfo(packageInfo.applicationInfo.packageName, 0))) {
                        // The manifest text is read before signature checking so that getIntents
                        // can still scan it when the signature block fails.
                        String manifest = apkParser.getManifestXml();
                        try {
                            // The verifyApk status picks the rows: 2 gives four rows with the sign
                            // algorithm and the certificate's start and end dates, 0 gives
                            // "Status: Not Signed", and 1 gives "Status: Incorrect".
                            if (apkParser.verifyApk() == 2) {
                                String[] meta = {"Status: Signed", "Sign Algorithm: " + apkParser.getCertificateMeta().signAlgorithm, "Valid From: " + getTimeFromMillis(apkParser.getCertificateMeta().startDate.getTime()), "Valid Until: " + getTimeFromMillis(apkParser.getCertificateMeta().endDate.getTime())};
                                loadSignatures(meta);
                            } else if (apkParser.verifyApk() == 0) {
                                String[] meta = {"Status: Not Signed"};
                                loadSignatures(meta);
                            } else if (apkParser.verifyApk() == 1) {
                                String[] meta = {"Status: Incorrect"};
                                loadSignatures(meta);
                            }
                            // The signature card is made visible only after its list is bound, so
                            // it never shows empty rows.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadListViewSignature();
                                    addClickListenerSignature();
                                    signatureLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (final ParserException | CertificateException e) {
                            // A parser or certificate failure hides only the signature card;
                            // control then continues to the intent scan below inside the same
                            // parser block.
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    signatureLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                        // getIntents returns every action name in manifest order, repeats
                        // included; loadIntent then folds repeats into counts.
                        final String[] intentsList = getIntents(manifest).toArray(new String[0]);
                        Log.d("MANIFEST", Arrays.toString(intentsList));
                        final ListView intentList = findViewById(R.id.intentsList);
                        final TextView noIntentText = findViewById(R.id.noIntentsText);
                        // loadIntent runs only for a non-empty array, and the UI post below takes
                        // the no-intents branch in that case, which never reads the intents list.
                        if (intentsList.length != 0) {
                            loadIntent(intentsList);
                        }
                        // The intents card is made visible on both branches; only its inner list
                        // or its no-intents text differs.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("INTENTS", intentsList.length + "");
                                if (intentsList.length != 0) {
                                    intentList.setVisibility(View.VISIBLE);
                                    noIntentText.setVisibility(View.GONE);
                                    loadListViewIntent();
                                    addClickListenerIntent();
                                    intentLayout.setVisibility(View.VISIBLE);
                                } else {
                                    intentList.setVisibility(View.GONE);
                                    noIntentText.setVisibility(View.VISIBLE);
                                    noIntentText.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                                    intentLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (final IOException | NumberFormatException e) {
                        // An APK that cannot be opened or read shows the no-intents text and hides
                        // the signature card, as no data from the APK is available.
                        e.printStackTrace();
                        final ListView intentList = findViewById(R.id.intentsList);
                        final TextView noIntentText = findViewById(R.id.noIntentsText);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                intentList.setVisibility(View.GONE);
                                noIntentText.setVisibility(View.VISIBLE);
                                noIntentText.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                                intentLayout.setVisibility(View.VISIBLE);
                                signatureLayout.setVisibility(View.GONE);
                            }
                        });
                    }

                    // Timings are loaded after the parser block so they still appear when APK
                    // reading fails.
                    String[] timingList = {"First Install: " + getTimeFromMillis(firstInstallTime), "Last Update: " + getTimeFromMillis(lastUpdateTime)};
                    loadTimings(timingList);

                    // setStorageStats loads its rows here on the worker and posts its own binding;
                    // onResume calls it again on the UI thread.
                    setStorageStats();

                    // This post repeats the button logic of setLayoutColors using the packageInfo
                    // this thread just fetched, then binds the permission, version and timings
                    // lists.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Button GooglePlayBtn = findViewById(R.id.googlePlayBtn);
                            // The store button is enabled only when the recorded installer is one
                            // of the two store packages isGooglePlay accepts.
                            if (!isGooglePlay(packageInfo.packageName)) {
                                GooglePlayBtn.setEnabled(false);
                                if (darkMode) {
                                    GooglePlayBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled_dark));
                                    GooglePlayBtn.setTextColor(getResources().getColor(R.color.darkModeWhiteDisabled));
                                } else {
                                    GooglePlayBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled));
                                    GooglePlayBtn.setTextColor(Color.WHITE);
                                }
                            } else {
                                GooglePlayBtn.setEnabled(true);
                                if (darkMode) {
                                    GooglePlayBtn.setBackground(getDrawable(R.drawable.button_ripple_dark));
                                    GooglePlayBtn.setTextColor(getResources().getColor(R.color.darkModeWhite));
                                } else {
                                    GooglePlayBtn.setBackground(getDrawable(R.drawable.button_ripple));
                                    GooglePlayBtn.setTextColor(Color.WHITE);
                                }
                            }
                            Button OpenBtn = findViewById(R.id.openBtn);
                            // Open needs a launcher intent; packages with no launchable activity
                            // return null here and keep the disabled look.
                            if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
                                OpenBtn.setEnabled(false);
                                if (darkMode) {
                                    OpenBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled_dark));
                                    OpenBtn.setTextColor(getResources().getColor(R.color.darkModeWhiteDisabled));
                                } else {
                                    OpenBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled));
                                    OpenBtn.setTextColor(Color.WHITE);
                                }
                            } else {
                                OpenBtn.setEnabled(true);
                                if (darkMode) {
                                    OpenBtn.setBackground(getDrawable(R.drawable.button_ripple_dark));
                                    OpenBtn.setTextColor(getResources().getColor(R.color.darkModeWhite));
                                } else {
                                    OpenBtn.setBackground(getDrawable(R.drawable.button_ripple));
                                    OpenBtn.setTextColor(Color.WHITE);
                                }

                            }
                            Button UninstallBtn = findViewById(R.id.uninstallBtn);
                            // System-image apps get a disabled uninstall button, since isSystem
                            // tests the FLAG_SYSTEM bit.
                            if (isSystem(packageInfo.applicationInfo)) {
                                UninstallBtn.setEnabled(false);
                                if (MainActivity.darkMode) {
                                    UninstallBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled_dark));
                                    UninstallBtn.setTextColor(getResources().getColor(R.color.darkModeWhiteDisabled));
                                } else {
                                    UninstallBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled));
                                    UninstallBtn.setTextColor(Color.WHITE);
                                }
                            } else {
                                UninstallBtn.setEnabled(true);
                                if (MainActivity.darkMode) {
                                    UninstallBtn.setBackground(getDrawable(R.drawable.button_ripple_dark));
                                    UninstallBtn.setTextColor(getResources().getColor(R.color.darkModeWhite));
                                } else {
                                    UninstallBtn.setBackground(getDrawable(R.drawable.button_ripple));
                                    UninstallBtn.setTextColor(Color.WHITE);
                                }
                            }
                            // permissionsList is the captured requestedPermissions array, so this
                            // branch matches the earlier decision whether loadPermissions ran.
                            if (permissionsList == null) {
                                permissionList.setVisibility(View.GONE);
                                noPermissionText.setVisibility(View.VISIBLE);
                                noPermissionText.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                            } else {
                                permissionList.setVisibility(View.VISIBLE);
                                noPermissionText.setVisibility(View.GONE);
                                loadListViewPermission();
                                addClickListenerPermission();
                            }
                            // Version and timings rows always exist, so these lists are bound
                            // unconditionally.
                            loadListViewVersion();
                            addClickListenerVersion();
                            loadListViewTimings();
                            addClickListenerTimings();
                        }
                    });

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        thread.start();

        // Collapse wiring for every card. A null height makes expand measure the content and end
        // at WRAP_CONTENT, while list cards use fixed heights: storage 241 dp on O and up, else
        // 120 dp; version 160 or 120 dp; timings 80 dp for two rows; signature 160 dp for four
        // rows.
        setupCollapse(findViewById(R.id.iconTitle), findViewById(R.id.iconList), null);
        setupCollapse(findViewById(R.id.usageTitle), findViewById(R.id.usageContent), null);
        setupCollapse(findViewById(R.id.eventsTitle), findViewById(R.id.eventsContent), null);
        // loadListViewStorage and loadListViewVersion call setupCollapse again for their titles,
        // replacing these listeners; the storage loader also checks usage access, so its height
        // can differ from the one given here.
        setupCollapse(findViewById(R.id.storageTitle), findViewById(R.id.storageList), (int) convertDpToPixel(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 241 : 120, this));
        setupCollapse(findViewById(R.id.versionTitle), findViewById(R.id.versionList), (int) convertDpToPixel(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 160 : 120, this));
        setupCollapse(findViewById(R.id.timingsTitle), findViewById(R.id.timingsList), (int) convertDpToPixel(80, this));
        setupCollapse(findViewById(R.id.signatureTitle), findViewById(R.id.signatureList), (int) convertDpToPixel(160, this));
        setupCollapse(findViewById(R.id.permissionsTitle), findViewById(R.id.permissionsContent), null);
        setupCollapse(findViewById(R.id.intentsTitle), findViewById(R.id.intentsContent), null);

    }

    /**
     * True when the FLAG_SYSTEM bit is set in the flags field, that is, the app is part of the
     * system image; used to disable uninstall.
     */
    boolean isSystem(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Pulls action names out of the manifest text by splitting on the literal text <action
     * android:name= and keeping what comes before the first " />" in each later piece, with quotes
     * removed.
     */
    private ArrayList<String> getIntents(String manifest) {
        ArrayList<String> intents = new ArrayList<>();
        // The first piece is everything before the first action tag, so the fresh flag skips
        // exactly one piece; a manifest without actions yields one piece and an empty list.
        boolean fresh = false;
        for (String part : manifest.split("<action android:name=")) {
            if (!fresh) {
                fresh = true;
            } else {
                // Example: the piece "android.intent.action.MAIN" />... is cut to the quoted name
                // and stripped to android.intent.action.MAIN. This relies on the parser writing
                // each tag with exactly this spacing.
                String intent = part.split(" />")[0];
                intents.add(intent.replaceAll("\"", ""));
            }
        }
        return intents;
    }


    /**
     * Each call sets a new click listener on title, so a later call for the same title replaces
     * the earlier one and its height.
     */
    private void setupCollapse(final View title, final View content, final Integer height) {
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Visibility decides the direction: a GONE card expands, any other state
                // collapses.
                if (content.getVisibility() == View.GONE) {
                    expand(content, height);
                    if (darkMode) {
                        title.setBackground(getDrawable(R.drawable.info_card_1_dark));
                    } else {
                        title.setBackground(getDrawable(R.drawable.info_card_1));
                    }
                    // The card is the title's parent, and its layout params are cast to
                    // LinearLayout params, so the card must sit in a LinearLayout; an open card
                    // gets a 21 dp bottom margin.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((View) title.getParent()).getLayoutParams();
                    params.bottomMargin = (int) AppViewer.convertDpToPixel(21, AppViewer.this);
                    ((View) title.getParent()).setLayoutParams(params);
                } else {
                    collapseView(title, content);
                }
            }
        });

    }

    /**
     * Collapses one card: starts the shrink animation, switches the title to its collapsed
     * background, and resets the card's bottom margin.
     */
    private void collapseView(View title, View content) {
        collapse(content);
        if (darkMode) {
            title.setBackground(getDrawable(R.drawable.info_card_1_collapsed_dark));
        } else {
            title.setBackground(getDrawable(R.drawable.info_card_1_collapsed));
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((View) title.getParent()).getLayoutParams();
        // Collapsed cards sit flush with 0 margin, except the events card, compared by reference
        // with the view found by id, which keeps 21 dp.
        params.bottomMargin = title == findViewById(R.id.eventsTitle) ? (int) convertDpToPixel(21, this) : 0;
        ((View) title.getParent()).setLayoutParams(params);
    }

    /**
     * Chooses the unit by the number of decimal digits and divides by powers of 1000, printed with
     * at most two decimals.
     */
    private String formatAppSize(long size) {
        // Examples: 999 gives "999 B"; 1536 has four digits, so 1.536 prints as "1.54 kB";
        // 25000000 has eight digits and prints "25 MB"; 3200000000 has ten and prints "3.2 GB".
        if (String.valueOf(size).length() < 4) {
            return size + " B";
        } else if (String.valueOf(size).length() < 7) {
            return new DecimalFormat("#.##").format(size / (double) 1000) + " kB";
        } else if (String.valueOf(size).length() < 10) {
            return new DecimalFormat("#.##").format(size / (double) 1000000) + " MB";
        } else {
            return new DecimalFormat("#.##").format(size / (double) 1000000000) + " GB";
        }
    }

    /**
     * Takes milliseconds and peels off whole hours, then minutes, then seconds, showing units from
     * the largest non-zero one down.
     */
    public String formatAverageUsage(float totalDuration) {
        int hours = getHours(totalDuration);
        // Example: 3723000 ms gives 1 hour, leaving 123000; that gives 2 minutes, leaving 3000,
        // which is 3 seconds, so the result is "1h 2m 3s". 45000 ms gives "45s" and anything under
        // 1000 ms gives "0s".
        totalDuration -= hours * DateUtils.HOUR_IN_MILLIS;
        int minutes = getMins(totalDuration);
        totalDuration -= minutes * DateUtils.MINUTE_IN_MILLIS;
        int seconds = getSecs(totalDuration);
        if (hours != 0) {
            return hours + "h " + minutes + "m " + seconds + "s";
        } else if (minutes != 0) {
            return minutes + "m " + seconds + "s";
        } else {
            return seconds + "s";
        }
    }

    /**
     * Floor of the duration divided by one hour in ms; the subtraction in formatAverageUsage keeps
     * each later unit below 60.
     */
    private int getHours(float totalDuration) {
        return (int) Math.floor(totalDuration / DateUtils.HOUR_IN_MILLIS);
    }

    private int getMins(float totalDuration) {
        return (int) Math.floor(totalDuration / DateUtils.MINUTE_IN_MILLIS);
    }

    private int getSecs(float totalDuration) {
        return (int) Math.floor(totalDuration / DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Builds the foreground-time chart for the last seven days from daily usage buckets. Each x
     * value 0 to 6 is one day, today at 6, with a flat average line beside it.
     */
    private void setUsageGraph() {
        LineChart usageGraph = findViewById(R.id.usageGraph);
        TextView noUsage = findViewById(R.id.noUsageText);

        List<UsageStats> usageStats;
        List<Entry> usageData = new ArrayList<Entry>();
        List<Entry> avgUsageData = new ArrayList<Entry>();
        List<String> xAxisLabels = new ArrayList<String>();

        float totalUsage = 0f;
        // The negated OR passes only when access was not refused, the API is 22 or higher, the
        // manager exists and packageInfo is set; any failure hides the whole usage box.
        if (!(!usageAccessAccepted || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || usageStatsManager == null || packageInfo == null)) {

            usageStats = getUsageStats(packageInfo.packageName);
            // i runs from -6 to 0, so c steps from six days ago to today at the current time of
            // day.
            for (int i = -6; i <= 0; i++) {
                int dayUsage = 0;
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, i);
                for (UsageStats stats : usageStats) {
                    Calendar c2 = Calendar.getInstance();
                    c2.setTimeInMillis(stats.getFirstTimeStamp());
                    // A bucket counts toward a day when its first timestamp falls on the same year
                    // and day-of-year in the default time zone.
                    if (c.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
                        dayUsage += stats.getTotalTimeInForeground();
                    }
                }
                // Calendar.MONTH is zero-based
                xAxisLabels.add(c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1));
                // x = i + 6 maps the seven days to 0..6, which are the same indices the label
                // array uses.
                usageData.add(new Entry(i + 6, dayUsage));
                totalUsage += dayUsage;
            }
            // A week with no foreground time shows the no-usage text instead of an empty chart.
            if (totalUsage == 0) {
                usageGraph.setVisibility(View.GONE);
                noUsage.setVisibility(View.VISIBLE);
                noUsage.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
            } else {
                for (int i = -6; i <= 0; i++) {
                    // Every point of the average line has the same value, Math.round(total / 7);
                    // for example 7000000 ms in a week gives 1000000 per day, shown in the legend
                    // as "Average Usage - 16m 40s".
                    avgUsageData.add(new Entry(i + 6, Math.round(totalUsage / 7)));
                }
                XAxis xAxis = usageGraph.getXAxis();
                // The seven "day/month" labels are indexed by x value; granularity 1 keeps the
                // axis to whole x steps, so each label sits on one day.
                xAxis.setValueFormatter(new AppUsageXAxisFormatter(xAxisLabels.toArray(new String[0])));
                xAxis.setGranularity(1F);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                usageGraph.getAxisRight().setEnabled(false);
                YAxis yAxis = usageGraph.getAxisLeft();
                yAxis.setValueFormatter(new AppUsageYAxisFormatter());

                // The usage line has a null label and no circles, values or highlight; its area is
                // filled with a gradient drawable chosen by theme.
                LineDataSet lineDataSet = new LineDataSet(usageData, null);
                lineDataSet.setColor(darkMode ? getResources().getColor(R.color.darkMode_2) : Color.WHITE);
                lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                lineDataSet.setDrawValues(false);
                lineDataSet.setDrawCircles(false);
                lineDataSet.setDrawFilled(true);
                lineDataSet.setFillDrawable(getDrawable(darkMode ? R.drawable.graph_gradient_dark : R.drawable.graph_gradient));
                lineDataSet.setFillAlpha(1);
                lineDataSet.setHighlightEnabled(false);

                LineDataSet avgUsageSet = new LineDataSet(avgUsageData, "Average Usage - " + formatAverageUsage(Math.round(totalUsage / 7)));
                avgUsageSet.setColor(darkMode ? getResources().getColor(R.color.DarkRed) : Color.RED);
                // Dashed average line: dashes 50 long, gaps 15, starting 25 into the pattern.
                avgUsageSet.enableDashedLine(50f, 15f, 25f);
                avgUsageSet.setDrawValues(false);
                avgUsageSet.setDrawCircles(false);
                avgUsageSet.setHighlightEnabled(false);

                LineData lineData = new LineData(lineDataSet, avgUsageSet);
                usageGraph.setVisibility(View.VISIBLE);
                noUsage.setVisibility(View.GONE);

                // The chart is made static: dragging, scaling, pinch and double-tap zoom are all
                // off, and the description label is hidden.
                usageGraph.setData(lineData);
                usageGraph.setDragEnabled(false);
                usageGraph.setScaleEnabled(false);
                usageGraph.setPinchZoom(false);
                usageGraph.setDoubleTapToZoomEnabled(false);
                Description description = usageGraph.getDescription();
                description.setEnabled(false);
                Legend legend = usageGraph.getLegend();
                // Legend, axis text and axis lines all follow the theme, light grey-white in dark
                // mode and black otherwise.
                legend.setTextColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);
                usageGraph.getXAxis().setDrawGridLines(false);
                usageGraph.getAxisLeft().setDrawGridLines(false);
                usageGraph.getAxisLeft().setTextColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);
                usageGraph.getXAxis().setTextColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);
                usageGraph.getAxisLeft().setAxisLineColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);
                usageGraph.getXAxis().setAxisLineColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);

                // invalidate redraws the chart with the new data and styling.
                usageGraph.invalidate();
            }
        } else {
            LinearLayout usageBox = findViewById(R.id.usageBox);
            usageBox.setVisibility(View.GONE);
        }
    }

    /**
     * Same layout as the usage chart, but each point counts MOVE_TO_FOREGROUND events that day, so
     * it shows opens rather than time.
     */
    private void setEventGraph() {
        // Same guard as setUsageGraph; events are counted one by one rather than summed from
        // buckets.
        Log.d("DEBUG", usageAccessAccepted + "");
        LineChart eventGraph = findViewById(R.id.eventsGraph);
        TextView noEvents = findViewById(R.id.noEventsText);

        List<UsageEvents.Event> events;
        List<Entry> eventData = new ArrayList<>();
        List<Entry> avgEventData = new ArrayList<>();
        List<String> xAxisLabels = new ArrayList<>();

        float totalOpens = 0f;
        if (!(!usageAccessAccepted || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || usageStatsManager == null || packageInfo == null)) {

            // getEvents returns this package's events from six days ago to now; only
            // MOVE_TO_FOREGROUND events are counted per day.
            events = getEvents(packageInfo.packageName);
            for (int i = -6; i <= 0; i++) {
                int dayOpens = 0;
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, i);
                for (UsageEvents.Event event : events) {
                    Calendar c2 = Calendar.getInstance();
                    c2.setTimeInMillis(event.getTimeStamp());
                    if (c.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
                        if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            dayOpens++;
                        }
                    }
                }
                // Calendar.MONTH is zero-based
                xAxisLabels.add(c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1));
                eventData.add(new Entry(i + 6, dayOpens));
                // Example: 14 opens in the week gives an average line at Math.round(2.0) = 2; 10
                // opens gives 10 / 7 = 1.43, rounded to 1.
                totalOpens += dayOpens;
            }
            if (totalOpens == 0) {
                eventGraph.setVisibility(View.GONE);
                noEvents.setVisibility(View.VISIBLE);
                noEvents.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
            } else {
                for (int i = -6; i <= 0; i++) {
                    avgEventData.add(new Entry(i + 6, Math.round(totalOpens / 7)));
                }
                XAxis xAxis = eventGraph.getXAxis();
                xAxis.setValueFormatter(new AppUsageXAxisFormatter(xAxisLabels.toArray(new String[0])));
                xAxis.setGranularity(1F);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                eventGraph.getAxisRight().setEnabled(false);
                YAxis yAxis = eventGraph.getAxisLeft();
                // Granularity 1 keeps y-axis ticks on whole counts, so fractional open counts
                // never appear.
                yAxis.setGranularity(1f);

                LineDataSet lineDataSet = new LineDataSet(eventData, null);
                lineDataSet.setColor(darkMode ? getResources().getColor(R.color.darkMode_2) : Color.WHITE);
                lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                lineDataSet.setDrawValues(false);
                lineDataSet.setDrawCircles(false);
                lineDataSet.setDrawFilled(true);
                lineDataSet.setFillDrawable(getDrawable(darkMode ? R.drawable.graph_gradient_dark : R.drawable.graph_gradient));
                lineDataSet.setFillAlpha(1);
                lineDataSet.setHighlightEnabled(false);

                // The legend shows the rounded average opens per day as a plain number.
                LineDataSet avgEventSet = new LineDataSet(avgEventData, "Average Opens - " + Math.round(totalOpens / 7));
                avgEventSet.setColor(darkMode ? getResources().getColor(R.color.DarkRed) : Color.RED);
                avgEventSet.enableDashedLine(50f, 15f, 25f);
                avgEventSet.setDrawValues(false);
                avgEventSet.setDrawCircles(false);
                avgEventSet.setHighlightEnabled(false);

                LineData lineData = new LineData(lineDataSet, avgEventSet);

                eventGraph.setVisibility(View.VISIBLE);
                noEvents.setVisibility(View.GONE);

                eventGraph.setData(lineData);
                eventGraph.setDragEnabled(false);
                eventGraph.setScaleEnabled(false);
                eventGraph.setPinchZoom(false);
                eventGraph.setDoubleTapToZoomEnabled(false);
                Description description = eventGraph.getDescription();
                description.setEnabled(false);
                Legend legend = eventGraph.getLegend();
                legend.setTextColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);
                eventGraph.getXAxis().setDrawGridLines(false);
                eventGraph.getAxisLeft().setDrawGridLines(false);
                eventGraph.getAxisLeft().setTextColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);
                eventGraph.getXAxis().setTextColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);
                eventGraph.getAxisLeft().setAxisLineColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);
                eventGraph.getXAxis().setAxisLineColor(darkMode ? getResources().getColor(R.color.darkModeWhite2) : Color.BLACK);

                eventGraph.invalidate();
            }
        } else {
            // Hiding the whole box, not just the chart, removes the card when the guard fails.
            LinearLayout eventsBox = findViewById(R.id.eventsBox);
            eventsBox.setVisibility(View.GONE);
        }
    }

    /**
     * Asks AppOpsManager whether this app's own uid and package may read usage stats; only
     * MODE_ALLOWED counts, so default, ignored and errored modes all return false.
     */
    public static boolean usageStatsEnabled(Activity context) {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Builds the storage rows and posts their binding to the UI thread. It is called from the
     * worker thread and from onResume, so loadStorage swaps the list in whole.
     */
    private void setStorageStats() {
        try {
            // The per-uid byte counts need API 26 (O) and usage access; without either, only the
            // APK file size and the two directories are listed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && usageStatsEnabled(this)) {
                StorageStatsManager storageStatsManager = (StorageStatsManager) getSystemService(STORAGE_STATS_SERVICE);
                StorageStats storageStats = storageStatsManager.queryStatsForUid(packageInfo.applicationInfo.storageUuid, packageInfo.applicationInfo.uid);
                // User Data subtracts cache from data bytes, and the total adds app and data.
                // Example: app 50000000, data 12000000 and cache 2000000 give 50 MB, 10 MB, 2 MB
                // and a 62 MB total.
                String[] storageList = {"App Size: " + formatAppSize(storageStats.getAppBytes()), "User Data: " + formatAppSize(storageStats.getDataBytes() - storageStats.getCacheBytes()), "Cache: " + formatAppSize(storageStats.getCacheBytes()), "Total Storage Used: " + formatAppSize(storageStats.getAppBytes() + storageStats.getDataBytes()), "Source Dir: " + packageInfo.applicationInfo.publicSourceDir, "Data Dir: " + packageInfo.applicationInfo.dataDir};
                loadStorage(storageList);
            } else {
                // File.length returns 0 for a path it cannot read, which shows as "0 B".
                String[] storage = new String[]{"App Size: " + formatAppSize(new File(packageInfo.applicationInfo.publicSourceDir).length()), "Source Dir: " + packageInfo.applicationInfo.publicSourceDir, "Data Dir: " + packageInfo.applicationInfo.dataDir};
                loadStorage(storage);
            }
            // The storage binding happens on each call, re-registering the storage card's collapse
            // listener with the height that matches the row count.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadListViewStorage();
                    addClickListenerStorage();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both usage cards start hidden on every resume; getUsageStats and getEvents turn them
        // back on once their queries run.
        findViewById(R.id.usageBox).setVisibility(View.GONE);
        findViewById(R.id.eventsBox).setVisibility(View.GONE);

        // Runs on every resume, before both graphs, so they also get a packageInfo that the
        // background thread has not set yet.
        setLayoutColors();
        if (packageInfo == null) {
            // The package is gone; setLayoutColors has gone back to the origin.
            return;
        }
        setUsageGraph();
        setEventGraph();
        // The storage call here runs on the UI thread, after setLayoutColors has ensured
        // packageInfo is set.
        setStorageStats();
    }

    /**
     * Queries daily buckets for all packages from six days ago to now and keeps those whose
     * package name matches exactly.
     */
    private List<UsageStats> getUsageStats(String packageName) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -6);

        List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, cal.getTimeInMillis(), System.currentTimeMillis());

        // An empty result across all packages is taken as missing usage access and opens the
        // request dialog; any result makes the usage box visible.
        if (queryUsageStats.size() == 0) {
            AlertDialog usageDialog = new AlertDialog.Builder(this, darkMode ? R.style.DialogStyleDark : R.style.MaterialBaseTheme_Light_AlertDialog)
                    .setTitle("Usage Access Required")
                    .setMessage("Apk Inspector requires Usage Access to display the full range of stats")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Ok only opens the usage access settings and does not touch
                            // usageAccessAccepted, so the next resume queries again.
                            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel goes through cancel(), the same path as back or an outside
                            // touch under setCancelable(true); all of them run the cancel listener
                            // that hides both boxes for the rest of this activity's life.
                            dialogInterface.cancel();
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            usageAccessAccepted = false;
                            findViewById(R.id.usageBox).setVisibility(View.GONE);
                            findViewById(R.id.eventsBox).setVisibility(View.GONE);
                        }
                    })
                    .create();

            usageDialog.show();

            // The dialog's buttons are only reachable after show, so the dark-mode button colors
            // are set afterwards.
            if (darkMode) {
                Button negative = usageDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setTextColor(getResources().getColor(R.color.colorPrimary));
                Button positive = usageDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        } else {
            LinearLayout usageBox = findViewById(R.id.usageBox);
            usageBox.setVisibility(View.VISIBLE);
        }

        // Each returned bucket belongs to one package; the exact name match keeps just this app's
        // buckets.
        List<UsageStats> usage = new ArrayList<>();
        for (UsageStats queryUsageStat : queryUsageStats) {
            if (queryUsageStat.getPackageName().equals(packageName)) {
                usage.add(queryUsageStat);
            }
        }
        return usage;
    }

    /**
     * Reads every usage event from six days ago to now and keeps this package's events; it also
     * sets the events box visibility from usageAccessAccepted.
     */
    private List<UsageEvents.Event> getEvents(String packageName) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -6);

        UsageEvents usageEvents = usageStatsManager.queryEvents(cal.getTimeInMillis(), System.currentTimeMillis());
        if (usageAccessAccepted) {
            LinearLayout eventsBox = findViewById(R.id.eventsBox);
            eventsBox.setVisibility(View.VISIBLE);
        } else {
            LinearLayout eventsBox = findViewById(R.id.eventsBox);
            eventsBox.setVisibility(View.GONE);
        }
        List<UsageEvents.Event> events = new ArrayList<>();
        // The event cursor is walked to the end, filtering by exact package name.
        while (usageEvents.hasNextEvent()) {
            // getNextEvent fills the object passed to it, so each stored event needs its own
            // instance.
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            if (event.getPackageName().equals(packageName)) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Replaces the default back behaviour by starting the origin screen. POSITION is passed on
     * with 1 when absent; the main list also gets SLIDEOUT true, and the permission viewer gets
     * its PERMISSION extra and TRANSITION "AppViewer".
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getStringExtra("ORIGIN").equals("MainActivity")) {
            Intent slideout = new Intent(this, MainActivity.class);
            slideout.putExtra("SLIDEOUT", true);
            slideout.putExtra("POSITION", getIntent().getIntExtra("POSITION", 1));
            startActivity(slideout);
        } else if (getIntent().getStringExtra("ORIGIN").equals("permissionAppsViewer")) {
            Intent back = new Intent(this, PermissionAppsActivity.class);
            back.putExtra("PERMISSION", getIntent().getStringExtra("PERMISSION"));
            back.putExtra("TRANSITION", "AppViewer");
            back.putExtra("POSITION", getIntent().getIntExtra("POSITION", 1));
            startActivity(back);
        } else {
            // Any unrecognised origin goes back to MainActivity exactly as the MainActivity origin
            // does.
            Intent slideout = new Intent(this, MainActivity.class);
            slideout.putExtra("SLIDEOUT", true);
            slideout.putExtra("POSITION", getIntent().getIntExtra("POSITION", 1));
            startActivity(slideout);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_viewer_menu, menu);
        return true;
    }

    /**
     * Returns true for every item, so the menu event is always treated as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up mirrors back for the two known origins; unlike onBackPressed, an unknown origin
            // does nothing here.
            case android.R.id.home:
                if (getIntent().getStringExtra("ORIGIN").equals("MainActivity")) {
                    Intent slideout = new Intent(this, MainActivity.class);
                    slideout.putExtra("SLIDEOUT", true);
                    slideout.putExtra("POSITION", getIntent().getIntExtra("POSITION", 1));
                    startActivity(slideout);
                } else if (getIntent().getStringExtra("ORIGIN").equals("permissionAppsViewer")) {
                    Intent back = new Intent(this, PermissionAppsActivity.class);
                    back.putExtra("PERMISSION", getIntent().getStringExtra("PERMISSION"));
                    back.putExtra("TRANSITION", "AppViewer");
                    back.putExtra("POSITION", getIntent().getIntExtra("POSITION", 1));
                    startActivity(back);
                }
                break;
            case R.id.action_settings:
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package:" URI opens the system app details screen for this package.
                Uri uri = Uri.fromParts("package", packageInfo.packageName, null);
                intent.setData(uri);
                startActivity(intent);
                break;
            case R.id.action_share:
                // The share event is logged before the worker starts copying.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Share App");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share Button");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                // The APK copy runs off the main thread; sendApp posts the chooser back to it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendApp(packageInfo, AppName, AppViewer.this);
                    }
                }).start();
                break;
            // Collapses every card, including ones already collapsed, and resets each card's
            // margin through collapseView.
            case R.id.action_collapse:
                Bundle bundle1 = new Bundle();
                bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "Collapse All");
                bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Collapse Button");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle1);
                collapseView(findViewById(R.id.iconTitle), findViewById(R.id.iconList));
                collapseView(findViewById(R.id.usageTitle), findViewById(R.id.usageContent));
                collapseView(findViewById(R.id.eventsTitle), findViewById(R.id.eventsContent));
                collapseView(findViewById(R.id.storageTitle), findViewById(R.id.storageList));
                collapseView(findViewById(R.id.versionTitle), findViewById(R.id.versionList));
                collapseView(findViewById(R.id.timingsTitle), findViewById(R.id.timingsList));
                collapseView(findViewById(R.id.signatureTitle), findViewById(R.id.signatureList));
                collapseView(findViewById(R.id.permissionsTitle), findViewById(R.id.permissionsContent));
                collapseView(findViewById(R.id.intentsTitle), findViewById(R.id.intentsContent));
                break;
        }
        return true;
    }

    /**
     * Copies the installed APK into the "apks" cache folder as name + ".apk" and shares it through
     * the FileProvider authority with a chooser. It runs on a worker thread, so only the chooser
     * start is posted to the UI thread.
     */
    private void sendApp(PackageInfo packageInfo, String name, Context context) {
        try {
            File originalFile = new File(packageInfo.applicationInfo.publicSourceDir);
            File apksFile = new File(context.getCacheDir(), "apks");
            // mkdirs returns false when the folder already exists, so this log alone does not mean
            // the copy will fail.
            if (!apksFile.mkdirs()) {
                Log.i("ERROR", "ERROR");
            }
            File fileToShare = new File(apksFile + "/" + name + ".apk");
            // An existing file with this name is kept by createNewFile, and the output stream
            // below truncates it, so each share replaces the previous copy.
            fileToShare.createNewFile();
            try (FileInputStream is = new FileInputStream(originalFile);
                 FileOutputStream os = new FileOutputStream(fileToShare)) {
                FileChannel src = is.getChannel();
                FileChannel dst = os.getChannel();
                // Copies the source channel from offset 0 across its full size into the cache
                // file; both streams close at the end of the try block.
                src.transferTo(0, src.size(), dst);
            }

            File imagePath = new File(context.getCacheDir(), "apks");
            // The URI points at the file just written, in the same cache folder;
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
            Uri newPath = FileProvider.getUriForFile(context, "net.zentatro.apkinspector.fileprovider", new File(imagePath, name+".apk"));
            if (newPath != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The APK MIME type lets receivers that handle packages offer themselves in the
                // chooser.
                intent.setType("application/vnd.android.package-archive");
                intent.putExtra(Intent.EXTRA_STREAM, newPath);
                intent.putExtra(Intent.EXTRA_SUBJECT, name + ".apk");
                intent.putExtra(Intent.EXTRA_TEXT, name + ".apk shared using Apk Inspector, a free app on the Google Play Store (https://play.google.com/store/apps/details?id=net.zentatro.apkinspector&hl=en_GB)");
                final Intent chooser = Intent.createChooser(intent, getString(R.string.share_app_with));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(chooser);
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs each requested permission with whether this package holds it, via checkPermission; the
     * last two PermissionDetail fields are left empty here.
     */
    private void loadPermissions(String[] permissions) {
        this.permissions = new ArrayList<>();
        for (String permission : permissions) {
            int value = getPackageManager().checkPermission(permission, packageInfo.packageName);
            PermissionDetail detail = new PermissionDetail(permission, value == PackageManager.PERMISSION_GRANTED, "", "");
            this.permissions.add(detail);
        }
    }

    /**
     * Binds the permission list sorted case-insensitively. It collects the lowercased names, sorts
     * them, then for each name appends the details whose lowercased name matches.
     */
    private void loadListViewPermission() {
        permissionList = findViewById(R.id.permissionsList);
        ArrayList<String> order = new ArrayList<>();
        ArrayList<PermissionDetail> newList = new ArrayList<>();
        for (PermissionDetail permission : permissions) {
            order.add(permission.permission.toLowerCase());
        }
        Collections.sort(order);
        for (String name : order) {
            for (PermissionDetail permission : permissions) {
                if (permission.permission.toLowerCase().equals(name)) {
                    newList.add(permission);
                }
            }
        }
        // The field is replaced before the adapter is built because getView and both click
        // listeners index permissions by row position, which must match the sorted order.
        permissions = newList;
        ArrayAdapter<PermissionDetail> adapter = new ArrayAdapter<PermissionDetail>(this, R.layout.permission_list_item, permissions) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled row is reused as is, and its text and color are set again on each
                // bind.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.permission_list_item, null);
                }
                TextView permission = convertView.findViewById(R.id.item_app_permission);
                permission.setText(permissions.get(position).permission);
                permission.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                return convertView;
            }

        };
        permissionList.setAdapter(adapter);
        // Divider color follows the theme; setDividerHeight takes pixels, so dividers are 2 px on
        // every density.
        permissionList.setDivider(new ColorDrawable(getResources().getColor(darkMode ? R.color.darkMode_1 : R.color.defaultDividerColor)));
        permissionList.setDividerHeight(2);
    }

    /**
     * The package comes from the toolbar subtitle, or "" if none is set. The button is enabled
     * only after a non-null launch intent was found, and that intent is copied here.
     */
    public void openApp(View view) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Open App");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Action Button");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        String packageName = getSupportActionBar() != null && getSupportActionBar().getSubtitle() != null ? getSupportActionBar().getSubtitle().toString() : "";
        PackageManager packageManager = getPackageManager();
        startActivity(new Intent(packageManager.getLaunchIntentForPackage(packageName)));
    }

    /**
     * EXTRA_RETURN_RESULT makes the uninstaller return a result code, handled under request code 1
     * in onActivityResult.
     */
    public void uninstallApp(View view) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Uninstall App");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Action Button");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        String packageName = getSupportActionBar() != null && getSupportActionBar().getSubtitle() != null ? getSupportActionBar().getSubtitle().toString() : "";
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivityForResult(intent, 1);
    }

    public void openInStore(View view) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Open App In Store");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Action Button");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        String packageName = getSupportActionBar() != null && getSupportActionBar().getSubtitle() != null ? getSupportActionBar().getSubtitle().toString() : "";

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * True only when the installer package recorded for packageName is one of the two listed store
     * packages; a null installer returns false, as does an IllegalArgumentException from
     * getInstallerPackageName.
     */
    boolean isGooglePlay(String packageName) {
        try {
            String sourcePackageName;
            List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
            sourcePackageName = getPackageManager().getInstallerPackageName(packageName);
            return sourcePackageName != null && validInstallers.contains(sourcePackageName);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Request code 1 is the uninstall started by uninstallApp: success opens MainActivity, while
     * cancel and first-user results are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (1): {
                if (resultCode == Activity.RESULT_OK) {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    startActivity(mainIntent);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.i("ACTIVITYRESULT", "CANCELLED");
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    Log.i("ACTIVITYRESULT", "FIRST USER");
                }
                break;
            }
        }
    }

    /**
     * Long press shows a permission description dialog and short press opens the
     * apps-by-permission screen; both index the sorted permissions field by row position.
     */
    private void addClickListenerPermission() {
        permissionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                final String permissionCheck = permissions.get(position).permission;
                // While a dialog from this list is showing, further long presses do nothing.
                if (!permissionClicked) {
                    try {
                        // getPermissionInfo throws NameNotFoundException for a permission not
                        // defined on this device, which leads to the plain "No Description" dialog
                        // in the catch.
                        final PermissionInfo permissionInfo = getPackageManager().getPermissionInfo(permissionCheck, PackageManager.GET_META_DATA);
                        // Set only after the lookup succeeds; the catch branch sets it for its own
                        // dialog.
                        permissionClicked = true;

                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppViewer.this, darkMode ? R.style.DialogStyleDark : R.style.MaterialBaseTheme_Light_AlertDialog);
                        alertDialogBuilder.setTitle("Permission Info");
                        // The label's first character is uppercased for the message, so "read your
                        // contacts" becomes "Read your contacts".
                        alertDialogBuilder.setMessage(permissionInfo.loadLabel(getPackageManager()).toString().replaceFirst(permissionInfo.loadLabel(getPackageManager()).toString().substring(0, 1), permissionInfo.loadLabel(getPackageManager()).toString().substring(0, 1).toUpperCase()));
                        Log.d("test", permissionInfo.loadLabel(getPackageManager()).toString());
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        alertDialogBuilder.setNegativeButton("Copy", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                // This copy button puts permissionInfo.name on the clipboard
                                // unchanged.
                                ClipData clip = ClipData.newPlainText(null, permissionInfo.name);
                                Objects.requireNonNull(cm).setPrimaryClip(clip);
                                Toast.makeText(AppViewer.this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                permissionClicked = false;
                            }
                        });
                        // loadLabel falls back to the permission name when no label exists; a
                        // label equal to the name, ignoring case, is replaced by "No Description".
                        if (permissions.get(position).permission.toLowerCase().equals(permissionInfo.loadLabel(getPackageManager()).toString().toLowerCase())) {
                            alertDialogBuilder.setMessage("No Description");
                        }
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                        // The dialog's buttons exist only after show, so their colors are set
                        // here.
                        if (darkMode) {
                            Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            okBtn.setTextColor(getResources().getColor(R.color.colorPrimary));
                            Button copyBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            copyBtn.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // The fallback dialog uses the default theme rather than the dark style,
                        // and its copy button places the lowercased permission string on the
                        // clipboard.
                        permissionClicked = true;
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppViewer.this);
                        alertDialogBuilder.setTitle("Permission Info");
                        alertDialogBuilder.setMessage("No Description");
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        alertDialogBuilder.setNegativeButton("Copy", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(null, permissionCheck.toLowerCase());
                                Objects.requireNonNull(cm).setPrimaryClip(clip);
                                Toast.makeText(AppViewer.this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                permissionClicked = false;
                            }
                        });
                        alertDialogBuilder.show();
                    }
                }
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });
        // Short press logs the permission and opens PermissionAppsActivity with the
        // PermissionDetail, TRANSITION "normal", PARENT "AppViewer", this app's name and package,
        // and the icon as PNG bytes; PNG ignores the quality of 100.
        permissionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, permissions.get(i).permission);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Permission");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Intent intent = new Intent(AppViewer.this, PermissionAppsActivity.class);
                intent.putExtra("Permission", permissions.get(i));
                intent.putExtra("TRANSITION", "normal");
                intent.putExtra("PARENT", "AppViewer");
                intent.putExtra("NAME", AppName);
                intent.putExtra("PACKAGE", PackageName);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                AppIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                intent.putExtra("ICON", stream.toByteArray());
                startActivity(intent);
            }
        });
    }

    /**
     * Counts repeated action names while keeping each name once. A repeat is appended with count +
     * 1 and its old slot removed, so repeated names move toward the end.
     */
    private void loadIntent(String[] intentStrings) {
        intentDetail detail;
        intents = new ArrayList<>();
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<Integer> numbers = new ArrayList<>();

        for (String string : intentStrings) {
            if (strings.contains(string)) {
                // Each name is stored only once, so lastIndexOf finds its single slot. Trace for
                // [A, B, A]: A:1, then B:1, then A again appends A:2 and drops slot 0, giving
                // [B:1, A:2].
                int index = strings.lastIndexOf(string);
                int number = numbers.get(index);
                strings.add(string);
                numbers.add(++number);
                // drop the old entry so the string and its count stay aligned
                strings.remove(index);
                numbers.remove(index);
            } else {
                strings.add(string);
                numbers.add(1);
            }
        }

        // strings and numbers stay the same length and aligned, so index i pairs a name with its
        // count.
        for (int i = 0; i < strings.size(); i++) {
            detail = new intentDetail();
            detail.intent = strings.get(i);
            detail.number = numbers.get(i);
            intents.add(detail);
        }
    }

    /**
     * Sorts intents by count, highest first, then by lowercased name, and binds the list with each
     * name and its count.
     */
    private void loadListViewIntent() {
        intentList = findViewById(R.id.intentsList);

        ArrayList<String> order = new ArrayList<>();
        for (intentDetail intent : intents) {
            // Key is (100000000 - count) + "," + name; for small counts the numbers share the same
            // digit count, so string order puts count 3 ("99999997") before count 1 ("99999999"),
            // and equal counts fall back to name order.
            order.add((100000000 - intent.number) + "," + intent.intent.toLowerCase());
        }
        Collections.sort(order);
        ArrayList<intentDetail> newIntents = new ArrayList<>();
        for (String key : order) {
            for (intentDetail intent : intents) {
                // Each sorted key is matched back to its detail by the part after the first comma,
                // compared with the lowercased name.
                if (key.split(",")[1].equals(intent.intent.toLowerCase())) {
                    newIntents.add(intent);
                }
            }
        }
        // Reassigned before the adapter for the same reason as permissions: getView and the
        // long-press listener index intents by row position.
        intents = newIntents;

        ArrayAdapter<intentDetail> adapter = new ArrayAdapter<intentDetail>(this, R.layout.intent_list_item, intents) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.intent_list_item, null);
                }
                TextView intent = convertView.findViewById(R.id.item_app_intent);
                intent.setText(intents.get(position).intent);
                intent.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                TextView number = convertView.findViewById(R.id.item_app_number);
                // The count is formatted with the default locale so its digits match the device
                // language.
                number.setText(String.format(Locale.getDefault(), "%d", intents.get(position).number));
                number.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                return convertView;
            }

        };
        intentList.setAdapter(adapter);
        intentList.setDivider(new ColorDrawable(getResources().getColor(darkMode ? R.color.darkMode_1 : R.color.defaultDividerColor)));
        intentList.setDividerHeight(2);
    }

    private void addClickListenerIntent() {
        // Long press copies the full action name of that row to the clipboard.
        intentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, intents.get(i).intent);
                Objects.requireNonNull(cm).setPrimaryClip(clip);
                Toast.makeText(AppViewer.this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Wraps each preformatted "Label: value" string in a versionDetail, keeping row order.
     */
    private void loadVersions(String[] rows) {
        versions = new ArrayList<>();
        for (String row : rows) {
            versionDetail detail = new versionDetail();
            detail.version = row;
            versions.add(detail);
        }
    }

    /**
     * Fixes the list height to the row count, 160 dp for four rows on N and up or 120 dp for
     * three, and re-registers the version card's collapse listener with that height.
     */
    private void loadListViewVersion() {
        versionList = findViewById(R.id.versionList);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            versionList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) convertDpToPixel(160, this)));
            setupCollapse(findViewById(R.id.versionTitle), versionList, (int) convertDpToPixel(160, this));
        } else {
            versionList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) convertDpToPixel(120, this)));
            setupCollapse(findViewById(R.id.versionTitle), versionList, (int) convertDpToPixel(120, this));
        }
        ArrayAdapter<versionDetail> adapter = new ArrayAdapter<versionDetail>(this, R.layout.permission_list_item, versions) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.permission_list_item, null);
                }
                TextView version = convertView.findViewById(R.id.item_app_permission);
                version.setText(versions.get(position).version);
                version.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                return convertView;
            }

        };
        versionList.setAdapter(adapter);
        versionList.setDivider(new ColorDrawable(getResources().getColor(darkMode ? R.color.darkMode_1 : R.color.defaultDividerColor)));
        versionList.setDividerHeight(2);
    }

    private void addClickListenerVersion() {
        versionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies only the text after ": ", so "Version Name: 1.2.3" puts "1.2.3" on the
                // clipboard.
                ClipData clip = ClipData.newPlainText(null, versions.get(i).version.split(": ")[1]);
                Objects.requireNonNull(cm).setPrimaryClip(clip);
                Toast.makeText(AppViewer.this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Wraps each signature row string; the row count is one for unsigned or incorrect APKs and
     * four for signed ones.
     */
    private void loadSignatures(String[] rows) {
        signatures = new ArrayList<>();
        for (String signature : rows) {
            signatureDetail detail = new signatureDetail();
            detail.signature = signature;
            signatures.add(detail);
        }
    }

    /**
     * Bound on the UI thread only after loadSignatures has run in the worker's signature branch.
     */
    private void loadListViewSignature() {
        signatureList = findViewById(R.id.signatureList);

        ArrayAdapter<signatureDetail> adapter = new ArrayAdapter<signatureDetail>(this, R.layout.permission_list_item, signatures) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.permission_list_item, null);
                }
                TextView signature = convertView.findViewById(R.id.item_app_permission);
                signature.setText(signatures.get(position).signature);
                signature.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                return convertView;
            }

        };
        signatureList.setAdapter(adapter);
        signatureList.setDivider(new ColorDrawable(getResources().getColor(darkMode ? R.color.darkMode_1 : R.color.defaultDividerColor)));
        signatureList.setDividerHeight(2);
    }

    private void addClickListenerSignature() {
        signatureList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the value after ": ", so "Status: Signed" copies "Signed".
                ClipData clip = ClipData.newPlainText(null, signatures.get(i).signature.split(": ")[1]);
                Objects.requireNonNull(cm).setPrimaryClip(clip);
                Toast.makeText(AppViewer.this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Two rows, first install then last update, each already formatted by getTimeFromMillis.
     */
    private void loadTimings(String[] rows) {
        timings = new ArrayList<>();
        for (String timing : rows) {
            timingsDetail detail = new timingsDetail();
            detail.timing = timing;
            timings.add(detail);
        }
    }

    private void loadListViewTimings() {
        timingsList = findViewById(R.id.timingsList);
        ArrayAdapter<timingsDetail> adapter = new ArrayAdapter<timingsDetail>(this, R.layout.permission_list_item, timings) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.permission_list_item, null);
                }
                TextView timing = convertView.findViewById(R.id.item_app_permission);
                timing.setText(timings.get(position).timing);
                timing.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                return convertView;
            }

        };
        timingsList.setAdapter(adapter);
        timingsList.setDivider(new ColorDrawable(getResources().getColor(darkMode ? R.color.darkMode_1 : R.color.defaultDividerColor)));
        timingsList.setDividerHeight(2);
    }

    private void addClickListenerTimings() {
        timingsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the formatted date and time after the label; the time part has no ": ",
                // so the split keeps it whole.
                ClipData clip = ClipData.newPlainText(null, timings.get(i).timing.split(": ")[1]);
                Objects.requireNonNull(cm).setPrimaryClip(clip);
                Toast.makeText(AppViewer.this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Formats the date with year and the time separately, turns commas in the date part into
     * spaces, and joins them with ", " so the only comma separates date from time.
     */
    private String getTimeFromMillis(Long milliseconds) {
        String dateString = DateUtils.formatDateTime(this, milliseconds, DateUtils.FORMAT_SHOW_YEAR);
        String timeString = DateUtils.formatDateTime(this, milliseconds, DateUtils.FORMAT_SHOW_TIME);
        Log.d("test", dateString.replace(", ", " ") + ", " + timeString);
        return dateString.replace(", ", " ") + ", " + timeString;
    }

    private void loadStorage(String[] rows) {
        ArrayList<storageDetail> loaded = new ArrayList<>();
        for (String storage : rows) {
            storageDetail detail = new storageDetail();
            detail.storage = storage;
            loaded.add(detail);
        }
        // Filled aside and swapped in whole: this runs on both threads while the UI binds the list.
        storages = loaded;
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline: 21 dp at 480 dpi gives 63 px, and 241 dp
     * at 420 dpi gives 632.625, truncated to 632 by the callers' int cast.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Runs on the UI thread from the post in setStorageStats. It uses the same O-and-usage-access
     * test to size the list for six rows (241 dp) or three (120 dp) and re-registers the storage
     * card's collapse listener with that height.
     */
    private void loadListViewStorage() {
        storageList = findViewById(R.id.storageList);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && usageStatsEnabled(this)) {
            storageList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) convertDpToPixel(241, this)));
            setupCollapse(findViewById(R.id.storageTitle), storageList, (int) convertDpToPixel(241, this));
        } else {
            storageList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) convertDpToPixel(120, this)));
            setupCollapse(findViewById(R.id.storageTitle), storageList, (int) convertDpToPixel(120, this));
        }

        ArrayAdapter<storageDetail> adapter = new ArrayAdapter<storageDetail>(this, R.layout.storage_list_item, storages) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.permission_list_item, null);
                }
                TextView storage = convertView.findViewById(R.id.item_app_permission);
                // storages is read at bind time, so rows always show the most recently swapped-in
                // list.
                storage.setText(storages.get(position).storage);
                storage.setTextColor(getResources().getColor(darkMode ? R.color.darkModeWhite2 : R.color.defaultTextViewColor));
                return convertView;
            }

        };
        storageList.setAdapter(adapter);
        storageList.setDivider(new ColorDrawable(getResources().getColor(darkMode ? R.color.darkMode_1 : R.color.defaultDividerColor)));
        storageList.setDividerHeight(2);
    }

    private void addClickListenerStorage() {
        storageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the value after ": ", such as the full source directory path.
                ClipData clip = ClipData.newPlainText(null, storages.get(i).storage.split(": ")[1]);
                Objects.requireNonNull(cm).setPrimaryClip(clip);
                Toast.makeText(AppViewer.this, "Copied to Clipboard", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * The icon card always holds exactly one item.
     */
    private void loadIcon(Drawable icon) {
        IconDetail detail = new IconDetail(icon);
        icons = new ArrayList<>();
        icons.add(detail);
    }

    private void loadListViewIcon() {
        iconList = findViewById(R.id.iconList);

        // The one-item adapter reuses a recycled row and sets its image from the icons field.
        ArrayAdapter<IconDetail> adapter = new ArrayAdapter<IconDetail>(this, R.layout.icon_list_item, icons) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.icon_list_item, null);
                }
                ImageView icon = convertView.findViewById(R.id.item_app_icon);
                icon.setImageDrawable(icons.get(position).icon);
                return convertView;
            }

        };
        iconList.setAdapter(adapter);
    }

    /**
     * A tap opens the full-size icon dialog unless one is already open; imageClicked is cleared
     * when that dialog is dismissed.
     */
    private void addClickListenerIcon() {
        iconList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!imageClicked) {
                    imageClicked = true;
                    loadPhoto(icons.get(i).icon);
                }
            }
        });
    }

    /**
     * Shows the icon in a custom full-image dialog. The title bar and its parent are colored by
     * theme, dismissing clears imageClicked, and the share button logs and calls sendIcon with the
     * button's context.
     */
    private void loadPhoto(final Drawable drawable) {
        AlertDialog.Builder imageDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_fullimage_dialog, null);
        layout.findViewById(R.id.iconDialogTitleBar).setBackgroundColor(getResources().getColor(darkMode ? R.color.darkMode_4 : R.color.colorPrimary));
        ((LinearLayout) layout.findViewById(R.id.iconDialogTitleBar).getParent()).setBackgroundColor(getResources().getColor(darkMode ? R.color.darkMode_2 : android.R.color.white));
        ImageView image = layout.findViewById(R.id.fullimage);
        image.setImageDrawable(drawable);
        imageDialog.setView(layout);
        imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                imageClicked = false;
            }
        });
        final ImageButton shareButton = layout.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Share Icon");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share Button");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                sendIcon(v.getContext(), drawable);
            }
        });
        imageDialog.show();
    }

    /**
     * Returns a BitmapDrawable's own bitmap when it has one; any other drawable is drawn onto a
     * new ARGB_8888 bitmap.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size report -1, such as a plain color, so they get a 1×1
        // bitmap instead of an invalid size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the full canvas so the drawable fills the bitmap it is drawn onto.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the icon as PNG into the "images" cache folder, named after the lowercased toolbar
     * title plus " Icon.png", then shares it through the FileProvider with a chooser.
     */
    private void sendIcon(Context context, Drawable drawable) {
        try {
            File cacheFile = new File(context.getCacheDir(), "images");
            // mkdirs returns false when the folder already exists, so this log does not by itself
            // mean a failure.
            if (!cacheFile.mkdirs()) {
                Log.i("ERROR", "ERROR");
            }
            FileOutputStream stream = null;
            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                stream = new FileOutputStream(cacheFile + "/" + getSupportActionBar().getTitle().toString().toLowerCase() + " Icon.png"); // overwrites this image every time
            }
            drawableToBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, stream);
            if (stream != null) {
                stream.close();
            }

            File imagePath = new File(context.getCacheDir(), "images");
            // The URI is built for the same file name the stream wrote, so the title must be read
            // the same way in both places.
            Uri newPath = FileProvider.getUriForFile(context, "net.zentatro.apkinspector.fileprovider", new File(imagePath, getSupportActionBar().getTitle().toString().toLowerCase() + " Icon.png"));
            if (newPath != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type comes from the content resolver for the provider URI, and the read
                // grant lets the receiving app open it.
                intent.setDataAndType(newPath, this.getContentResolver().getType(newPath));
                intent.putExtra(Intent.EXTRA_STREAM, newPath);
                startActivity(Intent.createChooser(intent, getString(R.string.share_icon_with)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void collapse(final View view) {
        // The starting height is the last measured height; for example 480 px at density 3.0
        // collapses over 160 ms.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the view is set GONE instead of height 0; its layout height stays at
                // the last step, and expand resets it before growing.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // Height shrinks linearly with interpolatedTime, and requestLayout applies
                    // each step.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Measures the view at its parent's exact width with unbounded height to find its natural
     * height, unless a fixed height is given.
     */
    public static void expand(final View view, final Integer height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Example: a fixed 160 dp passed as 420 px at density 2.625 grows over 160 ms.
        final int targetHeight = height == null ? view.getMeasuredHeight() : height;

        // Starting at 1 px and then making the view visible makes it open from almost nothing
        // rather than appear at full size.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Intermediate frames use targetHeight × interpolatedTime; the last frame sets
                // WRAP_CONTENT when no height was given, or the fixed height otherwise.
                view.getLayoutParams().height = interpolatedTime == 1 ? (height == null ? ViewGroup.LayoutParams.WRAP_CONTENT : height) : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Resolves packageInfo if the background thread has not set it yet, and goes back to the
     * origin, leaving packageInfo null, if the package is gone. Otherwise sets the three button
     * states and the light or dark colors of every card.
     */
    private void setLayoutColors() {
        if (packageInfo == null) {
            try {
                // Flags 0 leaves requestedPermissions unset; the permission list is built from the
                // worker's own lookup, which may later replace this packageInfo.
                packageInfo = getPackageManager().getPackageInfo(PackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Same navigation as onBackPressed for the two known origins, but an unknown
                // origin starts nothing here.
                if (getIntent().getStringExtra("ORIGIN").equals("MainActivity")) {
                    Intent slideout = new Intent(this, MainActivity.class);
                    slideout.putExtra("SLIDEOUT", true);
                    slideout.putExtra("POSITION", getIntent().getIntExtra("POSITION", 1));
                    startActivity(slideout);
                } else if (getIntent().getStringExtra("ORIGIN").equals("permissionAppsViewer")) {
                    Intent back = new Intent(this, PermissionAppsActivity.class);
                    back.putExtra("PERMISSION", getIntent().getStringExtra("PERMISSION"));
                    back.putExtra("TRANSITION", "AppViewer");
                    back.putExtra("POSITION", getIntent().getIntExtra("POSITION", 1));
                    startActivity(back);
                }
                // Returning early leaves packageInfo null, which onResume checks before drawing
                // graphs or storage.
                return;
            }
        }
        // Button states here repeat the worker's post, so they also update on resume, for example
        // after returning from the uninstaller.
        Button GooglePlayBtn = findViewById(R.id.googlePlayBtn);
        if (!isGooglePlay(packageInfo.packageName)) {
            GooglePlayBtn.setEnabled(false);
            if (darkMode) {
                GooglePlayBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled_dark));
                GooglePlayBtn.setTextColor(getResources().getColor(R.color.darkModeWhiteDisabled));
            } else {
                GooglePlayBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled));
                GooglePlayBtn.setTextColor(Color.WHITE);
            }
        } else {
            GooglePlayBtn.setEnabled(true);
            if (darkMode) {
                GooglePlayBtn.setBackground(getDrawable(R.drawable.button_ripple_dark));
                GooglePlayBtn.setTextColor(getResources().getColor(R.color.darkModeWhite));
            } else {
                GooglePlayBtn.setBackground(getDrawable(R.drawable.button_ripple));
                GooglePlayBtn.setTextColor(Color.WHITE);
            }
        }
        Button OpenBtn = findViewById(R.id.openBtn);
        if (getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) {
            OpenBtn.setEnabled(false);
            if (darkMode) {
                OpenBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled_dark));
                OpenBtn.setTextColor(getResources().getColor(R.color.darkModeWhiteDisabled));
            } else {
                OpenBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled));
                OpenBtn.setTextColor(Color.WHITE);
            }
        } else {
            OpenBtn.setEnabled(true);
            if (darkMode) {
                OpenBtn.setBackground(getDrawable(R.drawable.button_ripple_dark));
                OpenBtn.setTextColor(getResources().getColor(R.color.darkModeWhite));
            } else {
                OpenBtn.setBackground(getDrawable(R.drawable.button_ripple));
                OpenBtn.setTextColor(Color.WHITE);
            }

        }
        Button UninstallBtn = findViewById(R.id.uninstallBtn);
        if (isSystem(packageInfo.applicationInfo)) {
            UninstallBtn.setEnabled(false);
            if (MainActivity.darkMode) {
                UninstallBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled_dark));
                UninstallBtn.setTextColor(getResources().getColor(R.color.darkModeWhiteDisabled));
            } else {
                UninstallBtn.setBackground(getDrawable(R.drawable.uninstall_btn_disabled));
                UninstallBtn.setTextColor(Color.WHITE);
            }
        } else {
            UninstallBtn.setEnabled(true);
            if (MainActivity.darkMode) {
                UninstallBtn.setBackground(getDrawable(R.drawable.button_ripple_dark));
                UninstallBtn.setTextColor(getResources().getColor(R.color.darkModeWhite));
            } else {
                UninstallBtn.setBackground(getDrawable(R.drawable.button_ripple));
                UninstallBtn.setTextColor(Color.WHITE);
            }
        }

        // Dark theme: black status bar, dark popup menu and toolbar, dark scroll background, and
        // the expanded dark card backgrounds for every title and body.
        if (darkMode) {
            Window window = this.getWindow();
            // The window must draw system bar backgrounds and not be translucent for
            // setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
            toolbar.setPopupTheme(R.style.PopupMenuStyleDark);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.darkMode_3)));
            findViewById(R.id.nested_scroll_view).setBackgroundColor(getResources().getColor(R.color.darkMode_1));
            // Every title gets the expanded card background, whatever its current collapsed state.
            findViewById(R.id.iconTitle).setBackground(getDrawable(R.drawable.info_card_1_dark));
            ((TextView) findViewById(R.id.iconTitle)).setTextColor(getResources().getColor(R.color.darkModeWhite));
            findViewById(R.id.versionTitle).setBackground(getDrawable(R.drawable.info_card_1_dark));
            ((TextView) findViewById(R.id.versionTitle)).setTextColor(getResources().getColor(R.color.darkModeWhite));
            findViewById(R.id.storageTitle).setBackground(getDrawable(R.drawable.info_card_1_dark));
            ((TextView) findViewById(R.id.storageTitle)).setTextColor(getResources().getColor(R.color.darkModeWhite));
            findViewById(R.id.timingsTitle).setBackground(getDrawable(R.drawable.info_card_1_dark));
            ((TextView) findViewById(R.id.timingsTitle)).setTextColor(getResources().getColor(R.color.darkModeWhite));
            findViewById(R.id.permissionsTitle).setBackground(getDrawable(R.drawable.info_card_1_dark));
            ((TextView) findViewById(R.id.permissionsTitle)).setTextColor(getResources().getColor(R.color.darkModeWhite));
            findViewById(R.id.signatureTitle).setBackground(getDrawable(R.drawable.info_card_1_dark));
            ((TextView) findViewById(R.id.signatureTitle)).setTextColor(getResources().getColor(R.color.darkModeWhite));
            findViewById(R.id.intentsTitle).setBackground(getDrawable(R.drawable.info_card_1_dark));
            ((TextView) findViewById(R.id.intentsTitle)).setTextColor(getResources().getColor(R.color.darkModeWhite));

            findViewById(R.id.usageTitle).setBackground(getDrawable(R.drawable.info_card_1_dark));
            ((TextView) findViewById(R.id.usageTitle)).setTextColor(getResources().getColor(R.color.darkModeWhite));
            findViewById(R.id.eventsTitle).setBackground(getDrawable(R.drawable.info_card_1_dark));
            ((TextView) findViewById(R.id.eventsTitle)).setTextColor(getResources().getColor(R.color.darkModeWhite));

            // Card bodies use the second card drawable so they join the title above them.
            findViewById(R.id.iconList).setBackground(getDrawable(R.drawable.info_card_2_dark));
            findViewById(R.id.versionList).setBackground(getDrawable(R.drawable.info_card_2_dark));
            findViewById(R.id.storageList).setBackground(getDrawable(R.drawable.info_card_2_dark));
            findViewById(R.id.timingsList).setBackground(getDrawable(R.drawable.info_card_2_dark));
            findViewById(R.id.permissionsContent).setBackground(getDrawable(R.drawable.info_card_2_dark));
            findViewById(R.id.signatureList).setBackground(getDrawable(R.drawable.info_card_2_dark));
            findViewById(R.id.intentsContent).setBackground(getDrawable(R.drawable.info_card_2_dark));

            findViewById(R.id.usageContent).setBackground(getDrawable(R.drawable.info_card_2_dark));
            findViewById(R.id.eventsContent).setBackground(getDrawable(R.drawable.info_card_2_dark));
        } else {
            // Light theme: primary-color status bar and toolbar, Azure scroll background, white
            // title text and the light card drawables.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            toolbar.setPopupTheme(R.style.PopupMenuStyle);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            findViewById(R.id.nested_scroll_view).setBackgroundColor(getResources().getColor(R.color.Azure));
            findViewById(R.id.iconTitle).setBackground(getDrawable(R.drawable.info_card_1));
            ((TextView) findViewById(R.id.iconTitle)).setTextColor(Color.WHITE);
            findViewById(R.id.versionTitle).setBackground(getDrawable(R.drawable.info_card_1));
            ((TextView) findViewById(R.id.versionTitle)).setTextColor(Color.WHITE);
            findViewById(R.id.storageTitle).setBackground(getDrawable(R.drawable.info_card_1));
            ((TextView) findViewById(R.id.storageTitle)).setTextColor(Color.WHITE);
            findViewById(R.id.timingsTitle).setBackground(getDrawable(R.drawable.info_card_1));
            ((TextView) findViewById(R.id.timingsTitle)).setTextColor(Color.WHITE);
            findViewById(R.id.permissionsTitle).setBackground(getDrawable(R.drawable.info_card_1));
            ((TextView) findViewById(R.id.permissionsTitle)).setTextColor(Color.WHITE);
            findViewById(R.id.signatureTitle).setBackground(getDrawable(R.drawable.info_card_1));
            ((TextView) findViewById(R.id.signatureTitle)).setTextColor(Color.WHITE);
            findViewById(R.id.intentsTitle).setBackground(getDrawable(R.drawable.info_card_1));
            ((TextView) findViewById(R.id.intentsTitle)).setTextColor(Color.WHITE);

            findViewById(R.id.usageTitle).setBackground(getDrawable(R.drawable.info_card_1));
            ((TextView) findViewById(R.id.usageTitle)).setTextColor(Color.WHITE);
            findViewById(R.id.eventsTitle).setBackground(getDrawable(R.drawable.info_card_1));
            ((TextView) findViewById(R.id.eventsTitle)).setTextColor(Color.WHITE);

            findViewById(R.id.iconList).setBackground(getDrawable(R.drawable.info_card_2));
            findViewById(R.id.versionList).setBackground(getDrawable(R.drawable.info_card_2));
            findViewById(R.id.storageList).setBackground(getDrawable(R.drawable.info_card_2));
            findViewById(R.id.timingsList).setBackground(getDrawable(R.drawable.info_card_2));
            findViewById(R.id.permissionsContent).setBackground(getDrawable(R.drawable.info_card_2));
            findViewById(R.id.signatureList).setBackground(getDrawable(R.drawable.info_card_2));
            findViewById(R.id.intentsContent).setBackground(getDrawable(R.drawable.info_card_2));

            findViewById(R.id.usageContent).setBackground(getDrawable(R.drawable.info_card_2));
            findViewById(R.id.eventsContent).setBackground(getDrawable(R.drawable.info_card_2));
        }
    }

}
