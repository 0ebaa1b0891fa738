/*
 * Shows the details of one installed package as several lists and three seven-day line charts.
 * onCreate reads the package name from the launching intent, sets up the toolbar and the uninstall
 * and store buttons, and then hands the name to AppViewModel.loadData. The public get* methods
 * turn a PackageInfo, and for signatures and activities a parsed APK, into rows. The load* methods
 * bind those rows to lists or graphs. This class does not call get* or load* itself. dayStart and
 * dayIndex define the seven-day window that the usage and network queries and all three graphs
 * share, with index 6 being today.
 */
package net.zentatro.apkinspector

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.app.usage.StorageStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.Process
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.jaredrummler.apkparser.ApkParser
import com.jaredrummler.apkparser.exception.ParserException
import java.io.File
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import net.zentatro.apkinspector.adapters.AppActivityListAdapter
import net.zentatro.apkinspector.adapters.AppBasicListAdapter
import net.zentatro.apkinspector.adapters.AppIconsListAdapter
import net.zentatro.apkinspector.adapters.AppPermissionsListAdapter
import net.zentatro.apkinspector.axisformatters.AppUsageXAxisFormatter
import net.zentatro.apkinspector.axisformatters.AppUsageYAxisFormatter
import net.zentatro.apkinspector.details.ActivityDetail
import net.zentatro.apkinspector.details.BasicDetail
import net.zentatro.apkinspector.details.IconDetail
import net.zentatro.apkinspector.details.PermissionDetail
import net.zentatro.apkinspector.models.AppViewModel

/**
 * Details of one installed package. Opened from the apps list with "AppName"/"PackageName", or
 * from a permission's apps list with "SourceAppName"/"SourcePackageName" and "SourcePermission";
 * back and up return to where it was opened from. AppViewModel fills the cards.
 */
class AppActivity : AppCompatActivity() {

    /**
     * API level to release name; getVersions upper-cases it, so 33 shows as "33 (TIRAMISU)".
     */
    val codes: Map<Int, String> = mapOf(
        1 to "Base", 2 to "Base", 3 to "Cupcake", 4 to "Donut", 5 to "Eclair", 6 to "Eclair", 7 to "Eclair",
        8 to "Froyo", 9 to "Gingerbread", 10 to "Gingerbread", 11 to "Honeycomb", 12 to "Honeycomb",
        13 to "Honeycomb", 14 to "Ice Cream Sandwich", 15 to "Ice Cream Sandwich", 16 to "Jelly Bean",
        17 to "Jelly Bean", 18 to "Jelly Bean", 19 to "KitKat", 20 to "KitKat Watch", 21 to "Lollipop",
        22 to "Lollipop", 23 to "Marshmallow", 24 to "Nougat", 25 to "Nougat", 26 to "Oreo", 27 to "Oreo",
        28 to "Pie", 29 to "Android 10", 30 to "Android 11", 31 to "Android 12", 32 to "Android 12L",
        33 to "Tiramisu", 34 to "Upside Down Cake", 35 to "Vanilla Ice Cream")

    /**
     * Built on first use, which in onCreate is the loadData call after appPackageName is set. It
     * is constructed directly and belongs to this activity instance, so each new instance of the
     * activity builds its own.
     */
    private val viewModel by lazy { AppViewModel(this) }
    /**
     * Set in onCreate before any listener or menu action can read it. It is "" when the intent
     * carries neither package extra.
     */
    private lateinit var appPackageName: String

    /**
     * Byte length of the APK for the fallback App Size row in getStorageStats.
     */
    private val storageFileLength = { file: File -> file.length() }

    /**
     * Guards the fallback size, so a missing path or a directory shows 0 bytes.
     */
    private val storageIsFile = { file: File -> file.isFile }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Coming back from PermissionAppsActivity slides that screen out; any other entry slides
        // this one in.
        if (intent.getStringExtra("CallingActivity") == PermissionAppsActivity::class.java.name && !intent.hasExtra("SourcePermission"))
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right)
        else
            overridePendingTransition(R.anim.slide_from_right, R.anim.no_anim)

        // Must come before the findViewById calls below and before loadData, which fills views
        // from this layout.
        setContentView(R.layout.activity_app)

        // "AppName" wins when both extras are present. With neither extra, the title is null.
        val appName = intent.getStringExtra("AppName") ?: intent.getStringExtra("SourceAppName")
        // Same precedence as the name. Coming back from the permission screen supplies only the
        // Source* extras.
        appPackageName = intent.getStringExtra("PackageName") ?: intent.getStringExtra("SourcePackageName") ?: ""

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // loadPermissionListView passes this title on as SourceAppName, which is how the name
        // survives a round trip to the permission screen.
        supportActionBar?.title = appName
        supportActionBar?.subtitle = appPackageName
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.uninstallBtn).setOnClickListener {
            // The package: URI tells the system uninstaller which app to remove.
            val uninstall = Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$appPackageName"))
            uninstall.putExtra(Intent.EXTRA_RETURN_RESULT, true)
            startActivity(uninstall)
        }
        findViewById<Button>(R.id.googlePlayBtn).setOnClickListener {
            // Without a store app the store's web page opens instead.
            try {
                // The market: scheme opens the listing in an installed store app.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        }

        // Runs last, because it needs appPackageName and the views of the layout set above.
        viewModel.loadData(appPackageName)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up goes through onBackPressed, so up and back share one return path and carry the
            // same scroll states.
            android.R.id.home -> onBackPressed()
            R.id.action_share -> viewModel.sendApk(appPackageName)
            else -> return super.onOptionsItemSelected(item)
        }
        // Home and share count as handled; any other item is left to super.
        return true
    }

    /**
     * Opened from a permission's apps list, back returns there with the permission and both of its
     * scroll states; otherwise it returns to MainActivity with the apps list's scroll state.
     */
    override fun onBackPressed() {
        // Only the presence of this extra decides whether back returns to the permission screen or
        // to the main list.
        val sourcePermission = intent.getParcelableExtra<Parcelable>("SourcePermission")
        val backIntent: Intent
        if (sourcePermission != null) {
            backIntent = Intent(this, PermissionAppsActivity::class.java)
            backIntent.putExtra("SourcePermission", sourcePermission)
            // The scroll states are passed through unchanged. They are null when the intent that
            // opened this screen had none.
            backIntent.putExtra("PermissionListScrollState", intent.getParcelableExtra<Parcelable>("PermissionListScrollState"))
            backIntent.putExtra("PermissionAppsListScrollState", intent.getParcelableExtra<Parcelable>("PermissionAppsListScrollState"))
        } else {
            backIntent = Intent(this, MainActivity::class.java)
            backIntent.putExtra("ListScrollState", intent.getParcelableExtra<Parcelable>("ListScrollState"))
        }
        // If the target activity is already in the task, the activities above it, this one
        // included, are closed instead of stacking a new copy.
        backIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Lets the target know where it came from. onCreate here reads the same extra to pick its
        // entry animation.
        backIntent.putExtra("CallingActivity", javaClass.name)
        // super.onBackPressed is not called, so leaving this screen always goes through the intent
        // built above.
        startActivity(backIntent)
    }

    fun getPackageInfo(pkgName: String): PackageInfo? {
        return try {
            // These flags fill requestedPermissions and activities, which getPermissions and the
            // fallback in getActivities read. The method returns null for a package that is not
            // installed.
            packageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS or PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun isSystemApp(applicationInfo: ApplicationInfo): Boolean {
        return (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
    }

    fun getPermissions(packageInfo: PackageInfo): ArrayList<PermissionDetail> {

        val list = ArrayList<PermissionDetail>()

        // requestedPermissions is null when the app requests nothing, which gives an empty list.
        // The granted state is asked live for each entry rather than read from the stored flags.
        packageInfo.requestedPermissions?.forEach { permission ->
            list.add(PermissionDetail(permission, (packageManager.checkPermission(permission, packageInfo.packageName) == PackageManager.PERMISSION_GRANTED)))
        }

        return list
    }

    fun sortPermissions(permissions: List<PermissionDetail>): List<PermissionDetail> {
        // Compares names ignoring case. Only when names tie, for example "CAMERA" and "camera",
        // does permissionPackageName decide the order.
        return permissions.sortedWith(Comparator { p1, p2 ->
            if (p1.permissionName.compareTo(p2.permissionName, true) == 0) {
                p1.permissionPackageName.compareTo(p2.permissionPackageName, true)
            } else {
                p1.permissionName.compareTo(p2.permissionName, true)
            }
        })
    }

    fun getBasicInfo(packageInfo: PackageInfo): List<BasicDetail> {
        return listOf(
            BasicDetail("App Name", packageManager.getApplicationLabel(packageInfo.applicationInfo).toString()),
            BasicDetail("Package Name", packageInfo.packageName),
            BasicDetail("UID", packageInfo.applicationInfo.uid.toString()))
    }

    fun getIcons(packageInfo: PackageInfo): List<IconDetail> {
        // A one-item list, so the icon card uses the same adapter-backed list path as the other
        // cards.
        return listOf(IconDetail(packageManager.getApplicationIcon(packageInfo.applicationInfo)))
    }

    fun getVersions(packageInfo: PackageInfo): ArrayList<BasicDetail> {
        val list = ArrayList<BasicDetail>()
        // From API 28, longVersionCode also carries versionCodeMajor in its upper 32 bits. Older
        // devices only have the int versionCode.
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        list.add(BasicDetail("Version Code", version.toString()))
        list.add(BasicDetail("Version Name", packageInfo.versionName.toString()))
        val targetSdk = packageInfo.applicationInfo.targetSdkVersion
        // A target of 33 becomes "33 (TIRAMISU)", and a level missing from codes shows as just the
        // number. Locale.ROOT keeps the upper-casing the same under every device locale.
        val targetCode = if (codes.containsKey(targetSdk)) " (" + (codes[targetSdk] as String).toUpperCase(Locale.ROOT) + ")" else ""
        list.add(BasicDetail("Target SDK", targetSdk.toString() + targetCode))
        // minSdkVersion exists on ApplicationInfo only from API 24, so older devices get no Min
        // SDK row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val minSdk = packageInfo.applicationInfo.minSdkVersion
            val minCode = if (codes.containsKey(minSdk)) " (" + (codes[minSdk] as String).toUpperCase(Locale.ROOT) + ")" else ""
            list.add(BasicDetail("Min SDK", minSdk.toString() + minCode))
        }

        return list
    }

    fun getTimings(packageInfo: PackageInfo): List<BasicDetail> {
        // Formats in the device's default locale and time zone. Both install times are
        // milliseconds since the epoch.
        val format = DateFormat.getDateTimeInstance()
        return listOf(
            BasicDetail("First Install", format.format(Date(packageInfo.firstInstallTime))),
            BasicDetail("Last Update", format.format(Date(packageInfo.lastUpdateTime))))
    }

    /**
     * Read from the APK file: 2 is signed (with the certificate's algorithm and validity), 0 not
     * signed, 1 incorrect. An APK that can't be read gives no rows.
     */
    fun getSignatures(packageInfo: PackageInfo, apkParser: ApkParser?): List<BasicDetail> {
        val list = ArrayList<BasicDetail>()
        try {
            // A null parser makes the subject null, so no branch matches and the list stays empty.
            // Any other return code also adds no row.
            when (apkParser?.verifyApk()) {
                2 -> {
                    val meta = apkParser.certificateMeta
                    list.add(BasicDetail("Status", "Signed"))
                    list.add(BasicDetail("Sign Algorithm", meta.signAlgorithm))
                    list.add(BasicDetail("Valid From", DateFormat.getDateTimeInstance().format(meta.startDate)))
                    list.add(BasicDetail("Valid Until", DateFormat.getDateTimeInstance().format(meta.endDate)))
                }
                0 -> list.add(BasicDetail("Status", "Not Signed"))
                1 -> list.add(BasicDetail("Status", "Incorrect"))
            }
        } catch (e: Exception) {
            // Drops rows already added, so a failure partway through the signed branch leaves no
            // rows instead of a partial card.
            list.clear()
        }
        return list
    }

    fun getActivities(packageInfo: PackageInfo, apkParser: ApkParser?): List<ActivityDetail> {
        val list = ArrayList<ActivityDetail>()
        try {
            // A null parser throws here. Since that is not a ParserException, the result is an
            // empty list.
            for (activity in apkParser!!.androidManifest.activities) {
                val actions = ArrayList<String>()
                // Actions from all of the activity's intent filters are merged into one list, and
                // duplicates are kept.
                for (intentFilter in activity.intentFilters)
                    actions.addAll(intentFilter.actions)

                list.add(ActivityDetail(activity.name, actions))
            }
        } catch (e: Throwable) {
            // Manifest could not be parsed: fall back to the installed package's activities
            if (e is ParserException && packageInfo.activities != null) {
                for (activity in packageInfo.activities) {
                    // Fallback rows carry null instead of an action list, because the installed
                    // package info has no intent filters.
                    list.add(ActivityDetail(activity.name, null))
                }
            }
        }

        // Both sources are sorted the same way: name ignoring case, then packageName when names
        // tie.
        list.sortWith { p1, p2 ->
            if (p1.name.compareTo(p2.name, true) == 0) {
                p1.packageName.compareTo(p2.packageName, true)
            } else {
                p1.name.compareTo(p2.name, true)
            }
        }
        return list
    }

    /**
     * With usage access, the sizes StorageStatsManager keeps for the package (data includes the
     * cache); without it, or when they can't be read, only the APK file's size. Both end with the
     * source and data dirs.
     */
    fun getStorageStats(packageInfo: PackageInfo): List<BasicDetail> {
        val info = packageInfo.applicationInfo
        val list = ArrayList<BasicDetail>()
        val stats = try {
            // StorageStatsManager exists only from API 26 and needs usage access. A failing query,
            // like a missing permission, falls back to the APK size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppViewer.usageStatsEnabled(this))
                getSystemService(StorageStatsManager::class.java).queryStatsForPackage(info.storageUuid, packageInfo.packageName, Process.myUserHandle())
            else null
        } catch (e: Exception) {
            null
        }
        if (stats != null) {
            list.add(BasicDetail("App Size", Formatter.formatFileSize(this, stats.appBytes)))
            // dataBytes already includes the cache. With app 10 MB, data 5 MB and cache 2 MB, the
            // rows read User Data 3 MB, Cache 2 MB and Total 15 MB.
            list.add(BasicDetail("User Data", Formatter.formatFileSize(this, stats.dataBytes - stats.cacheBytes)))
            list.add(BasicDetail("Cache", Formatter.formatFileSize(this, stats.cacheBytes)))
            list.add(BasicDetail("Total Storage Used", Formatter.formatFileSize(this, stats.appBytes + stats.dataBytes)))
        } else {
            // publicSourceDir is preferred. With neither path, File("") is not a file, so the size
            // shows 0 bytes.
            val apk = File(info.publicSourceDir ?: info.sourceDir ?: "")
            list.add(BasicDetail("App Size", Formatter.formatFileSize(this, if (storageIsFile(apk)) storageFileLength(apk) else 0L)))
        }
        // A string template prints "null" when the path is missing, rather than failing.
        list.add(BasicDetail("Source Dir", "${info.publicSourceDir}"))
        list.add(BasicDetail("Data Dir", "${info.dataDir}"))
        return list
    }

    /**
     * The package's usage events from the start of the day six days ago until now.
     */
    fun getAppUsage(packageInfo: PackageInfo): List<UsageEvents.Event> {
        val events = ArrayList<UsageEvents.Event>()
        val usageEvents = getSystemService(UsageStatsManager::class.java)
            .queryEvents(dayStart(-6), System.currentTimeMillis()) ?: return events
        while (usageEvents.hasNextEvent()) {
            // A new Event is needed each time because getNextEvent fills the object it is given.
            // Reusing one would leave every list entry pointing at the last event.
            val event = UsageEvents.Event()
            usageEvents.getNextEvent(event)
            // queryEvents returns every package's events, so only this package's are kept.
            if (event.packageName == packageInfo.packageName) events.add(event)
        }
        return events
    }

    /**
     * Bytes received and sent by the package's uid on Wi-Fi and mobile, per day of the last seven
     * days (index 6 is today). Without access to the stats every day counts 0.
     */
    fun getNetworkUsage(packageInfo: PackageInfo): List<Long> {
        // Seven zeroed slots indexed by dayIndex. Any network type that cannot be read leaves its
        // share at 0.
        val days = MutableList(7) { 0L }
        val manager = getSystemService(NetworkStatsManager::class.java) ?: return days
        for (type in intArrayOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)) {
            try {
                // Queried once per network type for this uid over the seven-day window. An
                // exception skips the rest of that type and moves on to the next one.
                val stats = manager.queryDetailsForUid(type, null, dayStart(-6), System.currentTimeMillis(), packageInfo.applicationInfo.uid)
                val bucket = NetworkStats.Bucket()
                while (stats.getNextBucket(bucket)) {
                    val day = dayIndex(bucket.startTimeStamp)
                    // A bucket whose start falls outside the seven days gives -1 and is not
                    // counted.
                    if (day >= 0) days[day] += bucket.rxBytes + bucket.txBytes
                }
                stats.close()
            } catch (e: Exception) { }
        }
        return days
    }

    fun loadPermissionListView(permissions: List<PermissionDetail>) {
        // loadListView returns the ListView so the click listener can attach to it.
        loadListView(R.id.permissionList, AppPermissionsListAdapter(this, permissions)).setOnItemClickListener { _, _, position, _ ->
            val permissionIntent = Intent(this, PermissionAppsActivity::class.java)
            // position indexes the same list the adapter received, so the rows and this list must
            // keep the same order.
            permissionIntent.putExtra("Permission", permissions[position])
            permissionIntent.putExtra("SourceAppName", supportActionBar?.title?.toString())
            // The Source* extras let the permission screen send the user back here. onCreate reads
            // them when "AppName" is absent.
            permissionIntent.putExtra("SourcePackageName", appPackageName)
            // Carried along so that the chain of back steps can restore the main list's scroll
            // position.
            permissionIntent.putExtra("ListScrollState", intent.getParcelableExtra<Parcelable>("ListScrollState"))
            permissionIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            permissionIntent.putExtra("CallingActivity", javaClass.name)
            startActivity(permissionIntent)
        }
    }

    /**
     * Each load*ListView pairs one ListView id with an adapter. All BasicDetail lists share
     * AppBasicListAdapter.
     */
    fun loadInfoListView(list: List<BasicDetail>) { loadListView(R.id.infoList, AppBasicListAdapter(this, list)) }

    fun loadIconListView(list: List<IconDetail>) { loadListView(R.id.iconList, AppIconsListAdapter(this, list)) }

    fun loadVersionListView(list: List<BasicDetail>) { loadListView(R.id.versionList, AppBasicListAdapter(this, list)) }

    fun loadTimingListView(list: List<BasicDetail>) { loadListView(R.id.timingsList, AppBasicListAdapter(this, list)) }

    fun loadSignatureListView(list: List<BasicDetail>) { loadListView(R.id.signatureList, AppBasicListAdapter(this, list)) }

    fun loadActivityListView(list: List<ActivityDetail>) { loadListView(R.id.activityList, AppActivityListAdapter(this, list)) }

    fun loadStorageStatsListView(list: List<BasicDetail>) { loadListView(R.id.storageList, AppBasicListAdapter(this, list)) }

    /**
     * Foreground time per day: each MOVE_TO_FOREGROUND until the next MOVE_TO_BACKGROUND counts
     * toward the day it started.
     */
    fun loadUsageGraph(events: List<UsageEvents.Event>) {
        val days = MutableList(7) { 0f }
        var start: Long? = null
        // Sorted so that each foreground event pairs with the next background event. A second
        // foreground event moves the start forward, a background event with no start is ignored,
        // and a session still open at the end is not counted.
        for (event in events.sortedBy { it.timeStamp }) {
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                start = event.timeStamp
            } else if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && start != null) {
                val day = dayIndex(start)
                // Foreground at 23:50 yesterday and background at 00:20 today adds 1,800,000 ms to
                // index 5, yesterday.
                if (day >= 0) days[day] += (event.timeStamp - start).toFloat()
                start = null
            }
        }
        loadGraph(R.id.usageGraph, days, "Usage", AppUsageYAxisFormatter())
    }

    fun loadOpensGraph(events: List<UsageEvents.Event>) {
        val days = MutableList(7) { 0f }
        for (event in events) {
            val day = dayIndex(event.timeStamp)
            // Each foreground event in the window counts as one open. The events need not be
            // sorted.
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && day >= 0) days[day]++
        }
        loadGraph(R.id.opensGraph, days, "Opens", null)
    }

    fun loadNetworkGraph(bytes: List<Long>) {
        // No y formatter is given, so the left axis shows plain byte counts.
        loadGraph(R.id.networkGraph, bytes.map { it.toFloat() }, "Network (bytes)", null)
    }

    /**
     * Binds the adapter and sizes the list to all of its rows, since it sits in a scroll view.
     */
    private fun loadListView(id: Int, adapter: BaseAdapter): ListView {
        val listView = findViewById<ListView>(id)
        listView.adapter = adapter
        var height = 0
        for (i in 0 until adapter.count) {
            // A null convertView builds a fresh row for each item, which is used only for
            // measuring.
            val row = adapter.getView(i, null, listView)
            // The width is capped at the screen width and the height is unbounded, so each row
            // reports its full wrapped height.
            row.measure(View.MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED)
            // One divider is added per row, the last one included. An empty adapter gives a height
            // of 0.
            height += row.measuredHeight + listView.dividerHeight
        }
        listView.layoutParams.height = height
        listView.requestLayout()
        return listView
    }

    /**
     * One point per day of the last seven days, labelled day/month, today last.
     */
    private fun loadGraph(id: Int, values: List<Float>, label: String, yFormatter: ValueFormatter?) {
        val graph = findViewById<LineChart>(id)
        // x runs from 0 to 6 by list index, matching the label indexes that AppUsageXAxisFormatter
        // looks up.
        val dataSet = LineDataSet(values.mapIndexed { day, value -> Entry(day.toFloat(), value) }, label)
        // Dark mode is read from MainActivity at the moment the graph is bound.
        dataSet.setColor(if (MainActivity.darkMode) getColor(R.color.darkModeWhite) else getColor(R.color.colorPrimary))
        dataSet.setDrawValues(false)
        graph.setData(LineData(dataSet))
        // Label 0 is six days ago and label 6 is today. If today is 3 May, the labels run 27/4,
        // 28/4 and so on up to 3/5. Calendar.MONTH starts at 0, which is why 1 is added.
        val labels = Array(7) { day ->
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, day - 6)
            "${calendar.get(Calendar.DAY_OF_MONTH)}/${calendar.get(Calendar.MONTH) + 1}"
        }
        graph.getXAxis().setValueFormatter(AppUsageXAxisFormatter(labels))
        // A granularity of 1 stops the axis from labelling points between days.
        graph.getXAxis().setGranularity(1f)
        graph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM)
        graph.getAxisRight().setEnabled(false)
        if (yFormatter != null) graph.getAxisLeft().setValueFormatter(yFormatter)
        graph.getDescription().setEnabled(false)
        graph.getLegend().setTextColor(if (MainActivity.darkMode) Color.WHITE else Color.BLACK)
        // Redraws the chart with the new data set and axis settings.
        graph.invalidate()
    }

    /**
     * Start of the day `offset` days from today (0 today, -6 six days ago).
     */
    private fun dayStart(offset: Int): Long {
        val calendar = Calendar.getInstance()
        // Adding days before zeroing the time rolls across month ends, so -6 on 3 March gives 25
        // February in a non-leap year. Times are in the device's time zone.
        calendar.add(Calendar.DATE, offset)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * 0 for six days ago through 6 for today; -1 for any other time.
     */
    private fun dayIndex(time: Long): Int {
        for (day in 0..6) {
            // Day boundaries are recomputed on every call from the current date. A time at 14:00
            // yesterday returns 5, and any time before six days ago or in the future returns -1.
            if (time >= dayStart(day - 6) && time < dayStart(day - 5)) return day
        }
        return -1
    }
}
