/*
 * Robolectric tests for the app class and MainActivity: the saved theme, status text with its
 * colours and button backgrounds, the permission flows, and the intents sent to BubbleService. A
 * service controller is built only when a test needs a running bubble, and it is destroyed
 * afterwards. Robolectric does not run services that an activity starts or stops; the tests read
 * those intents from the application shadow's queues, in the order they were issued.
 */
package com.telrotro.bubble

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.telrotro.bubble.service.BubbleService
import com.telrotro.bubble.utils.PreferenceManager

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager(app)
    /**
     * Null until a test runs the service, so the after hook destroys only what was created.
     */
    private var service: ServiceController<BubbleService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun runService() {
        // create runs onCreate, which sets BubbleService's running flag.
        service = Robolectric.buildService(BubbleService::class.java).create().startCommand(0, 1)
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun startedService() = shadowOf(app).nextStartedService

    private val bubbleService = BubbleService::class.java.name

    @Test
    fun appliesTheSavedThemeAtStart() {
        // The application must be the app's own class, whose onCreate applies the theme.
        assertTrue(app is BubbleLockApp)
        val expected = mapOf(
            1 to AppCompatDelegate.MODE_NIGHT_NO,
            2 to AppCompatDelegate.MODE_NIGHT_YES,
            0 to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        )
        for ((stored, mode) in expected) {
            prefs.setThemeMode(stored)
            // onCreate is called by hand after each save to apply the stored mode again.
            app.onCreate()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun statusShowsPermissionRunningAndStopped() {
        val controller = launch()
        val activity = controller.get()
        fun assertStatus(text: String, color: Int, background: Int) {
            val status = activity.findViewById<TextView>(R.id.statusText)
            assertEquals(text, status.text.toString())
            assertEquals(ContextCompat.getColor(activity, color), status.currentTextColor)
            val button = activity.findViewById<Button>(R.id.btnToggleBubble)
            assertEquals(background, shadowOf(button.background).createdFromResId)
        }
        assertStatus("⚠️ Permission Required", R.color.warning_color, R.drawable.bg_button_warning)
        ShadowSettings.setCanDrawOverlays(true)
        // Pause and resume make the activity show its status again for the new state.
        controller.pause().resume()
        assertStatus("⚪ Service Inactive", R.color.text_secondary, R.drawable.bg_button_gradient)
        runService()
        controller.pause().resume()
        assertStatus("🟢 Bubble Active", R.color.active_color, R.drawable.bg_button_stop)
    }

    @Test
    fun toggleAsksForOverlayPermissionThenStartsAndStopsTheBubble() {
        val activity = launch().get()
        activity.click(R.id.btnToggleBubble)
        val permissionScreen = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permissionScreen.action)
        // The permission screen is opened for this app's own package URI.
        assertEquals("package:com.telrotro.bubble", permissionScreen.dataString)
        assertEquals("Please enable 'Display over other apps' permission", ShadowToast.getTextOfLatestToast())
        // No service is started while overlay permission is missing.
        assertNull(startedService())

        ShadowSettings.setCanDrawOverlays(true)
        activity.click(R.id.btnToggleBubble)
        val start = startedService()
        assertEquals(bubbleService, start.component?.className)
        service = Robolectric.buildService(BubbleService::class.java, start).create().startCommand(0, 1)
        activity.click(R.id.btnToggleBubble)
        // A click while the service is running stops it instead of starting another.
        assertEquals(bubbleService, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun asksForNotificationPermissionUnlessGranted() {
        val activity = launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        // The notification permission is requested at launch while it is not granted.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals("Notification permission granted!", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission already granted, a fresh launch requests nothing.
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun autoLockSwitchIsSavedAndSentToARunningService() {
        val activity = launch().get()
        activity.click(R.id.switchAutoLock)
        assertTrue(prefs.isAutoLockEnabled())
        assertEquals("Auto-lock enabled", ShadowToast.getTextOfLatestToast())
        // With no running service, the switch only saves and shows a toast; no intent is sent.
        assertNull(startedService())

        runService()
        activity.click(R.id.switchAutoLock)
        assertEquals("Auto-lock disabled", ShadowToast.getTextOfLatestToast())
        assertEquals("com.telrotro.bubble.UPDATE_SETTINGS", startedService().action)
    }

    @Test
    fun shakeSwitchIsSavedAndRestartsARunningService() {
        runService()
        val activity = launch().get()
        activity.click(R.id.switchShakeLock)
        assertTrue(prefs.isShakeToLockEnabled())
        assertEquals("Shake to lock enabled", ShadowToast.getTextOfLatestToast())
        // A shake change restarts the service with a stop followed by a start, because the service
        // reads that setting only when it first starts.
        assertEquals(bubbleService, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(bubbleService, startedService().component?.className)
    }

    @Test
    fun settingsCardOpensSettings() {
        val activity = launch().get()
        activity.click(R.id.btnSettings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
