/*
 * Drives screen-time tracking under Robolectric with faked device data. Installed packages come
 * from the shadow PackageManager, and foreground periods come from events or summaries added to
 * the shadow UsageStatsManager. Permission comes from the usage-stats mode set on the shadow
 * AppOpsManager. Each test sets this data up before the screen or ScreenTimeViewModel loads,
 * because they read it only when they load. The tests then check the durations shown or held by
 * the view model. The last test hands the view model's records to ScoreViewModel.syncWithBackend
 * and reads back what the backend kept.
 */
package com.example.itmda

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.itmda.ui.ScoreViewModel
import com.example.itmda.ui.ScreenTimeViewModel
import com.example.itmda.ui.TimeRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class ScreenTimeJobsTest : AppTest() {
    /** Installs an app under [label] that was in the foreground from [fromMinutesAgo] to [toMinutesAgo]. */
    private fun usedApp(packageName: String, label: String, fromMinutesAgo: Long, toMinutesAgo: Long) {
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        // Both events are offsets from one reading of the clock, so the span is exactly
        // fromMinutesAgo minus toMinutesAgo minutes; for example, 90 and 5 give 85 minutes.
        val now = System.currentTimeMillis()
        usage.addEvent(packageName, now - fromMinutesAgo * 60_000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent(packageName, now - toMinutesAgo * 60_000, UsageEvents.Event.ACTIVITY_PAUSED)
    }

    /**
     * Sets the usage-stats app op for this app's own uid and package, which decides whether usage
     * data may be read. MODE_DEFAULT leaves access ungranted and MODE_ALLOWED grants it.
     */
    private fun usageAccess(mode: Int) {
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    }

    @Test
    fun socialAppsAreListedWithTheirTimesAndTheSwitchAddsTheRest() {
        storedSession("ada")
        // Instagram is in front from 90 to 5 minutes ago, 85 minutes, which must show as 1h 25m
        // 0s. Notes runs from 30 to 18 minutes ago, 12 minutes, shown as 12m 0s.
        usedApp("com.instagram.android", "Instagram", 90, 5)
        usedApp("com.example.notes", "Notes", 30, 18)
        usageAccess(AppOpsManager.MODE_DEFAULT)
        val scenario = launch()
        openFromDrawer("Screen Time")
        click("Grant usage access")
        // Granting goes through the system settings: the button must start an activity with the
        // usage-access settings action, read from the shadow's record of started activities.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, onActivity { shadowOf(it).nextStartedActivity.action })

        // Back from the settings with access granted.
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Moving to STARTED pauses the activity and moving back to RESUMED resumes it, as
        // returning from the settings screen would. The list loads only after this, now that
        // access is allowed.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Instagram")
        assertTrue(shown("1h 25m 0s"))
        // Instagram is listed from the start, but Notes must stay hidden until the switch is
        // turned on.
        assertFalse(shown("Notes"))
        // isToggleable must match exactly one node, the switch, or the click fails.
        compose.onNode(isToggleable()).performClick()
        waitForText("Notes")
        assertTrue(shown("12m 0s"))
    }

    @Test
    fun dailyTimeComesFromPairedEventsAndWeeklyFromSummedSummaries() {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        val now = System.currentTimeMillis()
        val minute = 60_000L
        // This local app shadows the test's app property, which is why the view model below is
        // built with this.app.
        val app = "com.reddit.frontpage"
        // The test expects 20 minutes from these events. The pause at 50 minutes ago has no resume
        // before it. The resume at 40 and the pause at 30 give 10 minutes, and the interaction and
        // shortcut events do not break that pairing. The resume at 10 has no pause, so it counts
        // up to now, another 10.
        usage.addEvent(app, now - 50 * minute, UsageEvents.Event.ACTIVITY_PAUSED) // began before the window
        usage.addEvent(app, now - 40 * minute, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent(app, now - 35 * minute, UsageEvents.Event.USER_INTERACTION)
        usage.addEvent(app, now - 30 * minute, UsageEvents.Event.ACTIVITY_PAUSED)
        usage.addEvent(app, now - 10 * minute, UsageEvents.Event.ACTIVITY_RESUMED) // still in front
        usage.addEvent(app, now - 5 * minute, UsageEvents.Event.SHORTCUT_INVOCATION)
        // Two summaries are added: the last 24 hours with 30 minutes and the 24 hours before with
        // 60. The weekly range must add them to 90 and not use the events, which give 20.
        for (day in 1..2) {
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(app).setFirstTimeStamp(now - day * 24 * 60 * minute)
                .setLastTimeStamp(now - (day - 1) * 24 * 60 * minute).setTotalTimeInForeground(day * 30 * minute).build())
        }
        val screenTime = ScreenTimeViewModel(this.app)
        screenTime.checkPermissionAndLoadData()
        waitFor { !screenTime.isRefreshing }
        val daily = screenTime.usageInfoList.single()
        // No package is installed under this name, and the expected name is the last segment of
        // the package name.
        assertEquals("frontpage", daily.appName)
        // Integer division drops the seconds that pass between adding the events and loading, so
        // the still-open session may run slightly over 10 minutes and still give 20.
        assertEquals(20L, daily.totalTimeInForeground / minute)

        screenTime.updateRange(TimeRange.WEEKLY)
        waitFor { !screenTime.isRefreshing }
        assertEquals(90L, screenTime.usageInfoList.single().totalTimeInForeground / minute)
    }

    @Test
    fun todaysUsageRecordsAreCarriedToTheBackendBySync() {
        storedSession("ada")
        // In front from 50 to 10 minutes ago, 40 minutes, which is the time the synced record must
        // carry.
        usedApp("com.instagram.android", "Instagram", 50, 10)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        launch()
        // Both view models come from the activity's ViewModelProvider, which gives the instances
        // kept for that activity.
        val screenTime = onActivity { ViewModelProvider(it)[ScreenTimeViewModel::class.java] }
        onActivity { screenTime.checkPermissionAndLoadData() }
        waitFor { screenTime.usageInfoList.isNotEmpty() }
        val records = screenTime.getTodayUsageRecords()
        var synced: Boolean? = null
        // synced stays null until the callback reports whether the sync succeeded, and waitFor
        // watches for that change.
        onActivity { ViewModelProvider(it)[ScoreViewModel::class.java].syncWithBackend(records) { ok -> synced = ok } }
        waitFor { synced != null }
        assertEquals(true, synced)
        val kept = backend.usageRecordsOf("ada")
        // The record is kept under the app's label, not its package name.
        assertEquals(listOf("Instagram"), kept.map { it.appName })
        assertEquals(40 * 60_000L, kept.single().timeSpentMillis)
    }
}
