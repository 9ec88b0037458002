/*
 * Robolectric tests drive BubbleService through the real screens and check the windows recorded by
 * the shadow window manager. Each test grants overlay permission, starts the service from the
 * intent queued by the main screen's toggle, and finds windows by a view id inside them:
 * bubbleIcon for the bubble and touchBlocker for the lock overlay. Changes made in activities
 * reach the service by replaying the next queued intent on the same controller. The main looper
 * clock is advanced to fire the auto-lock timer, and any instance still flagged as running is
 * destroyed after each test.
 */
package com.telrotro.bubble

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.telrotro.bubble.service.BubbleService
import com.telrotro.bubble.utils.PreferenceManager

import java.time.Duration

import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BubbleServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager(app)
    private lateinit var service: ServiceController<BubbleService>

    @Before
    fun grantOverlayPermission() = ShadowSettings.setCanDrawOverlays(true)

    @After
    fun stopService() {
        // Skips instances the test already destroyed, since onDestroy clears the flag.
        if (BubbleService.isRunning()) service.destroy()
    }

    private fun startFromMainScreen() {
        // With permission granted, the toggle queues a start intent; it is fed to a real
        // controller with start id 1.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().click(R.id.btnToggleBubble)
        service = Robolectric.buildService(BubbleService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    /**
     * Delivers the activity's next queued intent to the existing instance, with start id 2.
     */
    private fun deliverNextIntent() = service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

    private fun android.app.Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Keeps every added overlay window whose hierarchy contains the given id.
     */
    private fun windows(id: Int): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { it.findViewById<View>(id) != null }

    /**
     * single fails the test if there are zero bubble windows or more than one.
     */
    private fun bubble() = windows(R.id.bubbleIcon).single()

    private fun bubbleColor() = bubble().findViewById<View>(R.id.bubbleIcon).backgroundTintList!!.defaultColor

    private fun lockView() = windows(R.id.touchBlocker).single()

    private fun isLocked() = windows(R.id.touchBlocker).isNotEmpty()

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun bubbleRunsInTheSavedColourUntilStopped() {
        prefs.setBubbleColor(2)
        startFromMainScreen()
        assertTrue(BubbleService.isRunning())
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(ContextCompat.getColor(app, R.color.bubble_green), bubbleColor())

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Tapping swatch 5 stores index 5 and queues an update; the service should then tint the
        // bubble pink.
        settings.findViewById<LinearLayout>(R.id.colorContainer).getChildAt(5).performClick()
        deliverNextIntent()
        assertEquals(ContextCompat.getColor(app, R.color.bubble_pink), bubbleColor())

        service.destroy()
        assertFalse(BubbleService.isRunning())
        assertTrue(windows(R.id.bubbleIcon).isEmpty())
    }

    @Test
    fun updateWithoutARunningBubbleShowsNone() {
        val update = Intent(app, BubbleService::class.java).setAction("com.telrotro.bubble.UPDATE_SETTINGS")
        // An update action as the very first start must add no bubble and stop the service.
        service = Robolectric.buildService(BubbleService::class.java, update).create().startCommand(0, 1)
        assertTrue(windows(R.id.bubbleIcon).isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun bubbleTapLocksAndTheOverlaySwallowsTouches() {
        startFromMainScreen()
        bubble().performClick()
        // dispatchTouchEvent returns true only if the blocker consumed the down event.
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        assertTrue(lockView().findViewById<View>(R.id.touchBlocker).dispatchTouchEvent(touch))
    }

    @Test
    fun unlockButtonWorksWhenNoPinIsSaved() {
        // PIN lock is on but no PIN is stored, so the lock must fall back to the plain unlock
        // button.
        prefs.setPinEnabled(true)
        startFromMainScreen()
        bubble().performClick()
        assertEquals(View.GONE, lockView().findViewById<View>(R.id.pinLayout).visibility)
        lockView().click(R.id.btnUnlock)
        assertFalse(isLocked())
    }

    @Test
    fun onlyTheRightPinUnlocks() {
        prefs.setPinEnabled(true)
        prefs.setPin("1234")
        startFromMainScreen()
        bubble().performClick()
        val lock = lockView()
        assertEquals(View.GONE, lock.findViewById<View>(R.id.unlockArea).visibility)
        val pin = lock.findViewById<EditText>(R.id.etUnlockPin)
        pin.setText("4321")
        lock.click(R.id.btnSubmitPin)
        assertTrue(isLocked())
        assertEquals("Wrong PIN, try again", lock.findViewById<TextView>(R.id.tvLockMessage).text.toString())
        pin.setText("1234")
        lock.click(R.id.btnSubmitPin)
        assertFalse(isLocked())
    }

    @Test
    fun autoLockFollowsTheTimerAfterStartAndUnlock() {
        // The timer is set but the auto-lock switch is still off, so 30 s of idle time must not
        // lock.
        prefs.setAutoLockTimer(10)
        startFromMainScreen()
        idle(30)
        assertFalse(isLocked())

        // Turning the switch on saves the setting and queues an update intent for the running
        // service.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().click(R.id.switchAutoLock)
        deliverNextIntent()
        // The countdown restarts on the update: still unlocked at 9 s, locked at 10 s.
        idle(9)
        assertFalse(isLocked())
        idle(1)
        assertTrue(isLocked())

        lockView().click(R.id.btnUnlock)
        // Unlocking starts a fresh 10 s countdown.
        idle(10)
        assertTrue(isLocked())
    }

    @Test
    fun autoLockStaysOffWhenTheTimerIsZero() {
        prefs.setAutoLockEnabled(true)
        // Enabled with 0 seconds must never post a timer, even after ten minutes.
        prefs.setAutoLockTimer(0)
        startFromMainScreen()
        idle(600)
        assertFalse(isLocked())
    }

    @Test
    fun shakeLocksTheScreen() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Robolectric has no accelerometer by default; one is added before the start so the
        // registration finds it.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        prefs.setShakeToLockEnabled(true)
        startFromMainScreen()
        fun accelerate(x: Float) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 0f, SensorManager.GRAVITY_EARTH)).build()
        )
        // x = 0 with z at one gravity is 1 g, below the threshold; x = 30 is about 3.2 g and
        // locks.
        accelerate(0f)
        assertFalse(isLocked())
        accelerate(30f)
        assertTrue(isLocked())
    }
}
