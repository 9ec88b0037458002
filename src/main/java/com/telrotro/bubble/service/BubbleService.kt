/*
 * Keeps a foreground service alive with two overlay windows added through the window manager: a
 * small bubble, and a full-screen lock view added on demand. onStartCommand does the full start
 * only once per instance (notification, bubble, optional accelerometer listener, timer); for the
 * update action it only reapplies colour and timer to a bubble that already exists. lockView is
 * the single lock state shared by lockScreen, unlockScreen and scheduleAutoLock, so no timer is
 * posted while locked and a fresh one starts after each unlock. onDestroy cancels the timer and
 * listener and removes both windows, and the companion flag records whether an instance is alive.
 */
package com.telrotro.bubble.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.telrotro.bubble.R
import com.telrotro.bubble.SettingsActivity
import com.telrotro.bubble.utils.PreferenceManager

import kotlin.math.sqrt

/**
 * Shows the floating bubble; a tap on it, the auto-lock timer or a shake covers the screen with
 * the lock overlay until it is unlocked.
 */
class BubbleService : Service() {

    private lateinit var windowManager: WindowManager
    private lateinit var prefManager: PreferenceManager
    /**
     * Set by showBubble and never cleared here; onStartCommand treats a non-null value as an
     * instance that has already started.
     */
    private var bubbleView: View? = null
    /**
     * Non-null while the lock overlay is on screen; lockScreen returns early on it, so a second
     * tap or shake never stacks another overlay.
     */
    private var lockView: View? = null
    /**
     * Stored only when shake-to-lock was set up, so onDestroy unregisters only in that case.
     */
    private var sensorManager: SensorManager? = null
    /**
     * Main-looper handler, so the auto-lock runnable runs on the UI thread that adds and removes
     * the windows.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks in scheduleAutoLock and onDestroy can cancel the
     * pending post.
     */
    private val autoLockRunnable = Runnable { lockScreen() }

    private val shakeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // The first three entries of values are the x, y and z acceleration in m/s².
            val (x, y, z) = event.values
            // Acceleration in units of gravity; lying still gives about 1.
            if (sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > SHAKE_THRESHOLD) {
                lockScreen()
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Read through isRunning by other code and cleared again in onDestroy.
        running = true
        prefManager = PreferenceManager(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_UPDATE_SETTINGS) {
            // The settings screen sends this whether or not the bubble runs; it starts no bubble.
            if (bubbleView == null) {
                stopSelf()
                return START_NOT_STICKY
            }
            // Reapplies colour and timer in place; a pending countdown restarts from zero with the
            // stored seconds.
            applyBubbleColor()
            scheduleAutoLock()
        } else if (bubbleView == null) {
            // Promotes the service with the ongoing notification before any overlay is added.
            startForeground(NOTIFICATION_ID, buildNotification())
            showBubble()
            // Shake-to-lock is read only here; both screens restart the service when it changes.
            if (prefManager.isShakeToLockEnabled()) {
                val sensors = getSystemService(SENSOR_SERVICE) as SensorManager
                // Without an accelerometer no listener is registered, but sensorManager is still
                // stored.
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                    sensors.registerListener(shakeListener, it, SensorManager.SENSOR_DELAY_UI)
                }
                sensorManager = sensors
            }
            scheduleAutoLock()
        }
        // START_STICKY asks the system to recreate the service if it is killed; the redelivered
        // call has a null intent and a fresh instance, so it takes the full-start branch.
        return START_STICKY
    }

    override fun onDestroy() {
        // Stops pending auto-lock and shake input first, then removes whichever windows exist.
        handler.removeCallbacks(autoLockRunnable)
        sensorManager?.unregisterListener(shakeListener)
        lockView?.let { windowManager.removeView(it) }
        bubbleView?.let { windowManager.removeView(it) }
        running = false
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Notification channels exist only from API 26; on older levels the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound.
            val channel = NotificationChannel(CHANNEL_ID, "Bubble Lock", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Bubble Lock is running")
            .setContentText("Tap the bubble to lock the screen")
            .setSmallIcon(R.drawable.ic_lock)
            .setOngoing(true)
            .build()
    }

    /**
     * Uses one size for both width and height: WRAP_CONTENT for the bubble and MATCH_PARENT for
     * the lock screen.
     */
    private fun overlayParams(size: Int, flags: Int): WindowManager.LayoutParams {
        // From API 26, app overlays must use TYPE_APPLICATION_OVERLAY; older levels use
        // TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // TRANSLUCENT lets transparent parts of the overlay show what lies beneath.
        return WindowManager.LayoutParams(size, size, type, flags, PixelFormat.TRANSLUCENT)
    }

    private fun showBubble() {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_bubble, null)
        view.setOnClickListener { lockScreen() }
        bubbleView = view
        // Runs after bubbleView is set, because applyBubbleColor finds the view through that
        // field.
        applyBubbleColor()
        // Not focusable, so the apps below keep the keyboard and touches outside the bubble.
        windowManager.addView(
            view,
            overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        )
    }

    private fun applyBubbleColor() {
        // The stored index picks a colour resource from the settings screen's list; in the tests,
        // index 2 gives green and index 5 gives pink.
        val colorRes = SettingsActivity.bubbleColors[prefManager.getBubbleColor()]
        // With no bubble, the safe calls skip the tint.
        bubbleView?.findViewById<View>(R.id.bubbleIcon)?.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
    }

    private fun scheduleAutoLock() {
        // Clears any earlier post first, so repeated calls never queue two timers.
        handler.removeCallbacks(autoLockRunnable)
        val seconds = prefManager.getAutoLockTimer()
        // Posts only when auto-lock is on, the seconds are positive and the screen is not locked.
        // For example, 30 gives a 30000 ms delay and 0 posts nothing.
        if (prefManager.isAutoLockEnabled() && seconds > 0 && lockView == null) {
            handler.postDelayed(autoLockRunnable, seconds * 1000L)
        }
    }

    private fun lockScreen() {
        if (lockView != null) return
        val view = LayoutInflater.from(this).inflate(R.layout.layout_lock_overlay, null)
        // Returning true consumes every touch on the blocker, so none reaches the apps below.
        view.findViewById<View>(R.id.touchBlocker).setOnTouchListener { _, _ -> true }

        val message = view.findViewById<TextView>(R.id.tvLockMessage)
        val pinInput = view.findViewById<EditText>(R.id.etUnlockPin)
        // Read once per lock, so a PIN changed in settings applies from the next lock.
        val savedPin = prefManager.getPin()
        // A PIN is demanded only if the feature is on and a PIN was saved; with the switch on but
        // no PIN, the plain unlock button is shown.
        val pinRequired = prefManager.isPinEnabled() && savedPin.isNotEmpty()
        view.findViewById<View>(R.id.unlockArea).visibility = if (pinRequired) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.pinLayout).visibility = if (pinRequired) View.VISIBLE else View.GONE
        message.text = if (pinRequired) "Enter your PIN to unlock" else "Screen locked"

        view.findViewById<View>(R.id.btnUnlock).setOnClickListener { unlockScreen() }
        view.findViewById<View>(R.id.btnSubmitPin).setOnClickListener {
            // Compares the typed text with the PIN read at lock time; on a mismatch the overlay
            // stays, an error is shown and the field is emptied.
            if (pinInput.text.toString() == savedPin) {
                unlockScreen()
            } else {
                message.text = "Wrong PIN, try again"
                pinInput.text.clear()
            }
        }

        // Focusable, unlike the bubble, so the PIN field can take the keyboard.
        windowManager.addView(view, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, 0))
        // Set only after addView returns, so an addView that throws leaves the state unlocked.
        lockView = view
    }

    private fun unlockScreen() {
        // Clears the lock state before rescheduling, because scheduleAutoLock posts nothing while
        // lockView is set.
        lockView?.let { windowManager.removeView(it) }
        lockView = null
        scheduleAutoLock()
    }

    companion object {
        /**
         * Sent by the main and settings screens to refresh colour and timer in a running instance.
         */
        const val ACTION_UPDATE_SETTINGS = "com.telrotro.bubble.UPDATE_SETTINGS"
        private const val CHANNEL_ID = "bubble_lock"
        private const val NOTIFICATION_ID = 1
        /**
         * Multiple of gravity the acceleration must exceed. For example, x = 30 and z = 9.81 give
         * about 31.6 m/s², or 3.2 g, which locks; lying still gives 1 g.
         */
        private const val SHAKE_THRESHOLD = 2.5f

        /**
         * Process-wide and not persisted; true from onCreate until onDestroy.
         */
        private var running = false

        fun isRunning(): Boolean = running
    }
}
