/*
 * Reads per-app foreground time from the system usage-stats service and exposes it as Compose
 * state for a screen-time UI. The public entry points (permission check, range change and filter
 * toggle) each update state and then call refresh. refresh does nothing until the usage-access
 * app-op has been found allowed. It runs one of two fetchers on the IO dispatcher: the
 * event-pairing path for DAILY, which falls back to the summary path when it finds nothing, or the
 * summary path for the other ranges. Both fetchers filter packages through a cached social-app
 * test unless showAllApps is set, then share one mapper that labels, drops empty entries and
 * sorts.
 */
package com.example.itmda.ui

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.itmda.network.AppUsageRecordDto
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel that fetches real screen-time data via UsageStatsManager.
 *
 * In DAILY mode it uses UsageEvents (foreground/background pairs) over the last
 * 24 hours. In WEEKLY / MONTHLY modes it uses the system's pre-aggregated
 * INTERVAL_BEST summaries.
 *
 * By default only social-media apps are shown; the user can toggle to show all.
 */
class ScreenTimeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds only entries with positive foreground time, sorted longest first, and is replaced as a
     * whole by each finished refresh.
     */
    var usageInfoList by mutableStateOf<List<AppUsageInfo>>(emptyList())
        private set

    var hasPermission by mutableStateOf(false)
        private set

    var selectedRange by mutableStateOf(TimeRange.DAILY)
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    var showAllApps by mutableStateOf(false)
        private set

    /**
     * Only this method sets hasPermission, so updateRange and toggleShowAllApps load nothing until
     * it has run and found access allowed.
     */
    fun checkPermissionAndLoadData() {
        hasPermission = hasUsageStatsPermission()
        if (hasPermission) refresh()
    }

    fun updateRange(range: TimeRange) {
        selectedRange = range
        if (hasPermission) refresh()
    }

    fun toggleShowAllApps(showAll: Boolean) {
        showAllApps = showAll
        if (hasPermission) refresh()
    }

    /** Re-fetches usage data for the selected range from the system. */
    fun refresh() {
        if (!hasPermission) return
        isRefreshing = true
        viewModelScope.launch {
            // The fetchers read selectedRange and showAllApps when they run on the IO thread, not
            // when refresh was called.
            val result = withContext(Dispatchers.IO) {
                if (selectedRange == TimeRange.DAILY) fetchDailyStatsViaEvents()
                else fetchSummaryStats()
            }
            // This assignment runs after withContext returns, back on viewModelScope's dispatcher,
            // so Compose state is not written from the IO thread.
            usageInfoList = result
            isRefreshing = false
        }
    }

    private fun hasUsageStatsPermission(): Boolean {
        val appOps = getApplication<Application>()
            .getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow reports the op mode for this app's own uid and package; only MODE_ALLOWED
        // counts, so MODE_DEFAULT or MODE_IGNORED leave hasPermission false.
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            getApplication<Application>().packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    // ── App filtering ─────────────────────────────────────────────────────────

    // Overlapping refreshes fill it from two IO threads at once.
    private val isSocialCache = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    private val socialMediaPackages = listOf(
        "com.instagram.android", "com.instagram.lite",
        "com.facebook.katana", "com.facebook.lite", "com.facebook.orca",
        "com.zhiliaoapp.musically",
        "com.twitter.android",
        "com.google.android.youtube",
        "com.snapchat.android",
        "com.reddit.frontpage",
        "com.pinterest",
    )

    private val socialKeywords = listOf(
        "instagram", "facebook", "tiktok", "twitter",
        "snapchat", "social", "youtube", "reddit"
    )

    private fun isSocialApp(packageName: String, pm: PackageManager): Boolean {
        // Both true and false results are stored, so repeated events for a package skip the
        // PackageManager lookup.
        isSocialCache[packageName]?.let { return it }

        // The checks run in order: the fixed package list, then the manifest category, then the
        // keyword match.
        val result = if (packageName in socialMediaPackages) {
            true
        } else {
            try {
                val appInfo = pm.getApplicationInfo(packageName, 0)
                // Manifest categories exist only from API 26 (O), and VIDEO counts as social here
                // too, so any app that declares the video category is kept by the filter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    (appInfo.category == ApplicationInfo.CATEGORY_SOCIAL ||
                            appInfo.category == ApplicationInfo.CATEGORY_VIDEO)
                ) {
                    true
                } else {
                    // Substring match on the lowercased package name, so com.example.socialhub
                    // matches on social.
                    socialKeywords.any { packageName.lowercase().contains(it) }
                }
            } catch (_: Exception) {
                // getApplicationInfo throws when the package cannot be resolved, and the keyword
                // test still decides in that case.
                socialKeywords.any { packageName.lowercase().contains(it) }
            }
        }

        isSocialCache[packageName] = result
        return result
    }

    // ── Daily fetch (event-based, last 24 h) ─────────────────────────────────

    /**
     * Uses UsageEvents to compute per-app foreground time for the last 24 h.
     */
    private fun fetchDailyStatsViaEvents(): List<AppUsageInfo> {
        val usm = getApplication<Application>().getSystemService(Context.USAGE_STATS_SERVICE)
                as UsageStatsManager
        val pm = getApplication<Application>().packageManager

        val now = System.currentTimeMillis()
        // The window is a rolling 24 hours, not the calendar day: at 09:00 it starts at 09:00
        // yesterday.
        val todayStart = now - TimeUnit.HOURS.toMillis(24)

        val events = usm.queryEvents(todayStart, now)
        val appUsage = mutableMapOf<String, Long>()
        val lastResumeTime = mutableMapOf<String, Long>()
        // One Event object is reused and overwritten by each getNextEvent call.
        val event = UsageEvents.Event()

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val pkg = event.packageName

            // Filtering happens before the event type is checked, so every event of every package
            // goes through isSocialApp, and the cache keeps that cheap.
            if (!showAllApps && !isSocialApp(pkg, pm)) continue

            when (event.eventType) {
                // Event type 1 starts a session; user interactions (7) leave its start as it is
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    // A second resume with no pause in between just moves the start forward and
                    // drops the earlier stretch.
                    lastResumeTime[pkg] = event.timeStamp
                }

                // Event type 2 ends a session; shortcut invocations (8) don't
                UsageEvents.Event.ACTIVITY_PAUSED -> {
                    // A pause with no stored resume, such as a session that began before the
                    // window, is skipped, and continue moves on to the next event. For example, a
                    // resume at 10:00 and a pause at 10:15 add 900000 ms.
                    val resume = lastResumeTime[pkg] ?: continue
                    appUsage[pkg] = (appUsage[pkg] ?: 0L) + (event.timeStamp - resume)
                    // Removing the entry leaves lastResumeTime holding only sessions still open,
                    // which the loop below closes at now.
                    lastResumeTime.remove(pkg)
                }
            }
        }

        // Apps still in foreground — add time until now
        for ((pkg, resume) in lastResumeTime) {
            appUsage[pkg] = (appUsage[pkg] ?: 0L) + (now - resume)
        }

        // If nothing survives, the summary path runs with selectedRange still DAILY, so it queries
        // from local midnight instead of 24 hours back.
        val result = mapToAppUsageInfo(appUsage)

        // Fallback: if event-based data is empty, use INTERVAL_BEST
        if (result.isEmpty()) return fetchSummaryStats()
        return result
    }

    // ── Weekly / Monthly fetch (aggregate summaries) ─────────────────────────

    /**
     * Uses INTERVAL_BEST which picks the best pre-aggregated interval.
     * Duplicate package entries are summed.
     */
    private fun fetchSummaryStats(): List<AppUsageInfo> {
        val usm = getApplication<Application>().getSystemService(Context.USAGE_STATS_SERVICE)
                as UsageStatsManager
        val pm = getApplication<Application>().packageManager

        val cal = Calendar.getInstance()
        // The DAILY branch is reached only through the event path's fallback, since refresh sends
        // DAILY to fetchDailyStatsViaEvents. WEEKLY and MONTHLY step back 7 and 30 days from the
        // current time of day, not to a week or month boundary.
        when (selectedRange) {
            TimeRange.DAILY -> {
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
            }
            TimeRange.WEEKLY -> cal.add(Calendar.DAY_OF_YEAR, -7)
            TimeRange.MONTHLY -> cal.add(Calendar.DAY_OF_YEAR, -30)
        }

        val stats = usm.queryUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            cal.timeInMillis,
            System.currentTimeMillis()
        )

        val appUsage = mutableMapOf<String, Long>()
        // A null result from queryUsageStats leaves the map empty and yields an empty list.
        // INTERVAL_BEST can return several buckets for one package across the span, which is why
        // times are added.
        stats?.forEach { stat ->
            if (!showAllApps && !isSocialApp(stat.packageName, pm)) return@forEach
            // Sum duplicate package entries
            appUsage[stat.packageName] = (appUsage[stat.packageName] ?: 0L) + stat.totalTimeInForeground
        }

        return mapToAppUsageInfo(appUsage)
    }

    // ── Shared helpers ───────────────────────────────────────────────────────

    private fun mapToAppUsageInfo(usageMap: Map<String, Long>): List<AppUsageInfo> {
        val pm = getApplication<Application>().packageManager
        // Entries with zero or negative time are dropped. When the label cannot be loaded, the
        // last package segment is shown instead, so com.example.notes becomes notes.
        return usageMap
            .mapNotNull { (pkg, time) ->
                if (time <= 0L) return@mapNotNull null
                val name = try {
                    val info = pm.getApplicationInfo(pkg, 0)
                    pm.getApplicationLabel(info).toString()
                } catch (e: Exception) {
                    pkg.substringAfterLast('.')
                }
                AppUsageInfo(packageName = pkg, appName = name, totalTimeInForeground = time)
            }
            .sortedByDescending { it.totalTimeInForeground }
    }

    /**
     * Returns the currently-loaded usage data formatted as [AppUsageRecordDto]
     * records tagged with today's date.
     */
    fun getTodayUsageRecords(): List<AppUsageRecordDto> {
        // The date is the day of the call, applied to every record whatever range usageInfoList
        // was loaded for, so a WEEKLY total is tagged with today's date.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        return usageInfoList.map { info ->
            AppUsageRecordDto(
                packageName = info.packageName,
                appName = info.appName,
                timeSpentMillis = info.totalTimeInForeground,
                usageDate = today
            )
        }
    }
}
