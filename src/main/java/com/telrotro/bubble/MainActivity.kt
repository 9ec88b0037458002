/*
 * Shows whether the bubble service is running and lets the user grant overlay permission, start or
 * stop the service, and switch the auto-lock and shake-to-lock settings. onCreate creates the
 * PreferenceManager, loads the saved switch states in initViews, then attaches listeners, so
 * loading those states triggers no save, toast or restart. updateUI works out the screen state
 * from overlay permission first and then from BubbleService.isRunning(). It runs on resume, when
 * the overlay settings screen returns, and after each start or stop. Setting changes are saved
 * through PreferenceManager and reach a running service either as an UPDATE_SETTINGS intent or as
 * a full restart.
 */
package com.telrotro.bubble

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.telrotro.bubble.service.BubbleService
import com.telrotro.bubble.utils.PreferenceManager

class MainActivity : AppCompatActivity() {
    
    private lateinit var statusText: TextView
    private lateinit var statusSubtext: TextView
    private lateinit var btnToggleBubble: Button
    private lateinit var btnSettings: CardView
    private lateinit var switchAutoLock: Switch
    private lateinit var switchShakeLock: Switch
    private lateinit var prefManager: PreferenceManager
    
    /**
     * The overlay settings screen sends back no useful result, so the callback checks
     * canDrawOverlays again instead of reading the result code. Registering in a property
     * initializer happens before the activity starts, which the Activity Result API requires.
     */
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        updateUI()
        if (Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Overlay permission granted!", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * A denial only skips the toast, and nothing else depends on this result.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Toast.makeText(this, "Notification permission granted!", Toast.LENGTH_SHORT).show()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Must be assigned before initViews, which reads the saved switch states, or the lateinit
        // access would throw.
        prefManager = PreferenceManager(this)
        
        initViews()
        // Listeners are attached only after initViews has set the saved states, so that first load
        // does not write the preferences back or show toasts.
        setupListeners()
        checkNotificationPermission()
    }
    
    override fun onResume() {
        super.onResume()
        updateUI()
        // The settings screen can change shake-to-lock too.
        switchShakeLock.isChecked = prefManager.isShakeToLockEnabled()
    }
    
    private fun initViews() {
        statusText = findViewById(R.id.statusText)
        statusSubtext = findViewById(R.id.statusSubtext)
        btnToggleBubble = findViewById(R.id.btnToggleBubble)
        btnSettings = findViewById(R.id.btnSettings)
        switchAutoLock = findViewById(R.id.switchAutoLock)
        switchShakeLock = findViewById(R.id.switchShakeLock)
        
        // Load saved preferences
        switchAutoLock.isChecked = prefManager.isAutoLockEnabled()
        switchShakeLock.isChecked = prefManager.isShakeToLockEnabled()
    }
    
    private fun setupListeners() {
        // Without overlay permission the button opens the system settings page instead, matching
        // the "Grant Permission" label that updateUI sets.
        btnToggleBubble.setOnClickListener {
            if (!Settings.canDrawOverlays(this)) {
                requestOverlayPermission()
            } else {
                toggleBubbleService()
            }
        }
        
        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        
        // Auto-lock toggle
        switchAutoLock.setOnCheckedChangeListener { _, isChecked ->
            prefManager.setAutoLockEnabled(isChecked)
            // The service is told only when it is already running, because startService with this
            // action would otherwise create it.
            if (BubbleService.isRunning()) {
                val intent = Intent(this, BubbleService::class.java)
                intent.action = "com.telrotro.bubble.UPDATE_SETTINGS"
                startService(intent)
            }
            Toast.makeText(
                this,
                if (isChecked) "Auto-lock enabled" else "Auto-lock disabled",
                Toast.LENGTH_SHORT
            ).show()
        }
        
        // Shake to lock toggle
        switchShakeLock.setOnCheckedChangeListener { _, isChecked ->
            // Nothing to save or restart when onResume sets the saved value
            if (isChecked == prefManager.isShakeToLockEnabled()) return@setOnCheckedChangeListener
            // Shake-to-lock uses no update intent. A running service picks up the change by being
            // stopped and started again below.
            prefManager.setShakeToLockEnabled(isChecked)
            Toast.makeText(
                this,
                if (isChecked) "Shake to lock enabled" else "Shake to lock disabled",
                Toast.LENGTH_SHORT
            ).show()
            
            // Restart service to apply changes
            if (BubbleService.isRunning()) {
                stopBubbleService()
                startBubbleService()
            }
        }
    }
    
    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS became a runtime permission only in API 33 (TIRAMISU). Earlier
        // versions need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    
    private fun requestOverlayPermission() {
        // The package: URI opens the overlay settings page for this app directly rather than the
        // list of all apps.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        overlayPermissionLauncher.launch(intent)
        
        Toast.makeText(
            this,
            "Please enable 'Display over other apps' permission",
            Toast.LENGTH_LONG
        ).show()
    }
    
    private fun toggleBubbleService() {
        // The choice between start and stop is made from BubbleService.isRunning() at tap time,
        // not from the button label.
        if (BubbleService.isRunning()) {
            stopBubbleService()
        } else {
            startBubbleService()
        }
        updateUI()
    }
    
    private fun startBubbleService() {
        val serviceIntent = Intent(this, BubbleService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, a background-started service must go through startForegroundService,
            // and the service must then call startForeground promptly.
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }
    
    private fun stopBubbleService() {
        val serviceIntent = Intent(this, BubbleService::class.java)
        stopService(serviceIntent)
    }
    
    private fun updateUI() {
        // Permission is checked before the running state, so without it the warning state is shown
        // even if the service reports that it is running.
        val hasOverlayPermission = Settings.canDrawOverlays(this)
        
        if (!hasOverlayPermission) {
            statusText.text = "⚠️ Permission Required"
            statusText.setTextColor(ContextCompat.getColor(this, R.color.warning_color))
            statusSubtext.text = "Tap to grant overlay permission"
            btnToggleBubble.text = "🔓  Grant Permission"
            btnToggleBubble.setBackgroundResource(R.drawable.bg_button_warning)
        } else if (BubbleService.isRunning()) {
            statusText.text = "🟢 Bubble Active"
            statusText.setTextColor(ContextCompat.getColor(this, R.color.active_color))
            statusSubtext.text = "Tap bubble to lock screen"
            btnToggleBubble.text = "⏹  Stop Bubble"
            btnToggleBubble.setBackgroundResource(R.drawable.bg_button_stop)
        } else {
            statusText.text = "⚪ Service Inactive"
            statusText.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
            statusSubtext.text = "Tap below to start"
            btnToggleBubble.text = "▶  Start Bubble"
            btnToggleBubble.setBackgroundResource(R.drawable.bg_button_gradient)
        }
    }
}
