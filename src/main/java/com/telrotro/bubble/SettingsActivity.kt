/*
 * Shows a settings screen that loads the stored lock, timer, shake, theme and bubble-colour
 * preferences into its widgets, then writes each user change back through PreferenceManager.
 * onCreate binds views, attaches listeners, loads stored values and builds the colour row, in that
 * order. Because listeners exist before loading, setting widgets from storage can fire them; they
 * write back the same values, and the theme listener also reapplies the night mode. Colour and
 * shake changes are also passed to BubbleService: a colour pick sends an update action, and a
 * shake toggle restarts a running service.
 */
package com.telrotro.bubble

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.telrotro.bubble.service.BubbleService
import com.telrotro.bubble.utils.PreferenceManager

/**
 * Holds no state of its own beyond widget references; every setting lives in PreferenceManager and
 * is re-read on each load.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var prefManager: PreferenceManager
    private lateinit var switchPinLock: Switch
    private lateinit var switchShakeToLock: Switch
    private lateinit var etPin: EditText
    private lateinit var etConfirmPin: EditText
    private lateinit var btnSavePin: Button
    private lateinit var seekBarTimer: SeekBar
    private lateinit var tvTimerValue: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var radioGroupTheme: RadioGroup
    private lateinit var radioSystem: RadioButton
    private lateinit var radioLight: RadioButton
    private lateinit var radioDark: RadioButton

    /**
     * initViews must run before anything that touches a lateinit widget, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        prefManager = PreferenceManager(this)
        initViews()
        setupListeners()
        loadSettings()
        setupColorPicker()
    }

    /**
     * Row that setupColorPicker fills with one swatch per entry of bubbleColors.
     */
    private lateinit var colorContainer: LinearLayout
    
    companion object {
        // Selectable bubble colors; the stored preference is the index into this list
        // (BubbleService tints the bubble from it too)
        val bubbleColors = listOf(
            R.color.bubble_purple, R.color.bubble_blue, R.color.bubble_green, 
            R.color.bubble_red, R.color.bubble_orange, R.color.bubble_pink, 
            R.color.bubble_cyan, R.color.bubble_teal
        )
    }

    /**
     * Every lookup here assumes activity_settings contains the id; a missing one fails later as a
     * null platform value rather than here.
     */
    private fun initViews() {
        switchPinLock = findViewById(R.id.switchPinLock)
        switchShakeToLock = findViewById(R.id.switchShakeToLock)
        etPin = findViewById(R.id.etPin)
        etConfirmPin = findViewById(R.id.etConfirmPin)
        btnSavePin = findViewById(R.id.btnSavePin)
        seekBarTimer = findViewById(R.id.seekBarTimer)
        tvTimerValue = findViewById(R.id.tvTimerValue)
        btnBack = findViewById(R.id.btnBack)
        radioGroupTheme = findViewById(R.id.radioGroupTheme)
        radioSystem = findViewById(R.id.radioSystem)
        radioLight = findViewById(R.id.radioLight)
        radioDark = findViewById(R.id.radioDark)
        
        colorContainer = findViewById(R.id.colorContainer)
    }

    /**
     * Rebuilds the whole row on every call, so removeAllViews is needed first or each click would
     * append another full set of swatches.
     */
    private fun setupColorPicker() {
        colorContainer.removeAllViews()
        val currentColorIndex = prefManager.getBubbleColor()
        
        bubbleColors.forEachIndexed { index, colorRes ->
            val imageView = ImageView(this)
            // LayoutParams and margins take raw pixels, so a swatch is 100 px wide with 16 px on
            // each side, whatever the screen density.
            val size = 100
            val params = LinearLayout.LayoutParams(size, size)
            params.setMargins(16, 0, 16, 0)
            imageView.layoutParams = params
            
            // Set color and shape
            imageView.setBackgroundResource(R.drawable.bg_color_item)
            // The background drawable gives the shape; the tint paints it with the palette colour
            // resolved for the current theme.
            imageView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
            
            // Highlight selected
            if (index == currentColorIndex) {
                imageView.setImageResource(R.drawable.ic_check)
                imageView.setPadding(24, 24, 24, 24)
                imageView.imageTintList = ColorStateList.valueOf(android.graphics.Color.WHITE)
            }
            
            imageView.setOnClickListener {
                prefManager.setBubbleColor(index)
                // Rebuilding rereads the stored index, so the check mark moves to the clicked
                // swatch.
                setupColorPicker() // Refresh UI
                Toast.makeText(this, "Color Updated", Toast.LENGTH_SHORT).show()
                // Ask the bubble service to apply the new settings
                try {
                    val intent = Intent(this, BubbleService::class.java)
                    intent.action = "com.telrotro.bubble.UPDATE_SETTINGS"
                    // Failures starting the service are caught and printed, so the colour is still
                    // saved and the toast still shows.
                    startService(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            
            colorContainer.addView(imageView)
        }
    }

    private fun setupListeners() {
        // PIN Lock switch
        switchPinLock.setOnCheckedChangeListener { _, isChecked ->
            prefManager.setPinEnabled(isChecked)
            updatePinFieldsVisibility(isChecked)
        }

        // Save PIN button
        btnSavePin.setOnClickListener {
            savePin()
        }

        // Auto-lock timer seekbar
        seekBarTimer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress maps linearly to seconds, e.g. progress 6 gives 30 seconds; this only
            // updates the label, not storage.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Each step = 5 seconds, 0 = disabled
                val seconds = progress * 5
                updateTimerText(seconds)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // Storage is written once, when the finger lifts, instead of on every intermediate
            // progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // A null seek bar is treated as progress 0, which stores 0 and reports auto-lock
                // as disabled.
                val seconds = (seekBar?.progress ?: 0) * 5
                prefManager.setAutoLockTimer(seconds)
                Toast.makeText(
                    this@SettingsActivity,
                    if (seconds == 0) "Auto-lock disabled" else "Auto-lock set to $seconds seconds",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        // Shake to lock switch
        switchShakeToLock.setOnCheckedChangeListener { _, isChecked ->
            val changed = isChecked != prefManager.isShakeToLockEnabled()
            // changed was taken before this write, so it compares against the old stored value;
            // when loadSettings sets the switch from storage, changed is false and no restart
            // happens, though the toast still appears.
            prefManager.setShakeToLockEnabled(isChecked)
            Toast.makeText(
                this,
                if (isChecked) "Shake to lock enabled" else "Shake to lock disabled",
                Toast.LENGTH_SHORT
            ).show()
            // A running service reads it only at start, so it is restarted
            if (changed && BubbleService.isRunning()) {
                // Stopping then starting with the same intent makes the new service instance read
                // the updated preference at start.
                val intent = Intent(this, BubbleService::class.java)
                stopService(intent)
                ContextCompat.startForegroundService(this, intent)
            }
        }

        // Theme radio group: 0 = system, 1 = light, 2 = dark
        radioGroupTheme.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                // Any id other than light or dark, including the system button, maps to 0.
                R.id.radioLight -> 1
                R.id.radioDark -> 2
                else -> 0
            }
            prefManager.setThemeMode(mode)
            // Applied immediately as well as stored, so the change takes effect without reopening
            // the screen.
            applyTheme(mode)
        }

        // Back button
        btnBack.setOnClickListener {
            finish()
        }
    }

    private fun loadSettings() {
        // Load PIN lock state
        val isPinEnabled = prefManager.isPinEnabled()
        switchPinLock.isChecked = isPinEnabled
        updatePinFieldsVisibility(isPinEnabled)

        // Load timer
        val timerSeconds = prefManager.getAutoLockTimer()
        // Integer division drops any remainder, e.g. a stored 32 puts the bar at 6 (30 seconds)
        // while the label, fed the raw value, reads 32 seconds.
        seekBarTimer.progress = timerSeconds / 5
        updateTimerText(timerSeconds)

        // Load shake to lock
        switchShakeToLock.isChecked = prefManager.isShakeToLockEnabled()

        // Load theme
        when (prefManager.getThemeMode()) {
            // Checking a radio button here triggers the group listener, which stores and applies
            // the same mode again.
            1 -> radioLight.isChecked = true
            2 -> radioDark.isChecked = true
            else -> radioSystem.isChecked = true
        }
    }

    /**
     * The PIN entry fields and save button are shown only while PIN lock is on.
     */
    private fun updatePinFieldsVisibility(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        etPin.visibility = visibility
        etConfirmPin.visibility = visibility
        btnSavePin.visibility = visibility
    }

    private fun updateTimerText(seconds: Int) {
        tvTimerValue.text = if (seconds == 0) "Disabled" else "$seconds seconds"
    }

    /**
     * setDefaultNightMode applies process-wide to AppCompat activities, so other screens follow
     * the chosen mode too.
     */
    private fun applyTheme(mode: Int) {
        when (mode) {
            1 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            2 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            else -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    /**
     * Checks run in order and only the first failure is reported, e.g. "12" gives the length
     * message and "1234" with "1243" gives the mismatch message; length counts characters, so any
     * four characters pass.
     */
    private fun savePin() {
        val pin = etPin.text.toString()
        val confirmPin = etConfirmPin.text.toString()

        when {
            pin.isEmpty() -> {
                Toast.makeText(this, "Please enter a PIN", Toast.LENGTH_SHORT).show()
            }
            pin.length < 4 -> {
                Toast.makeText(this, "PIN must be at least 4 digits", Toast.LENGTH_SHORT).show()
            }
            pin != confirmPin -> {
                Toast.makeText(this, "PINs do not match", Toast.LENGTH_SHORT).show()
            }
            else -> {
                prefManager.setPin(pin)
                Toast.makeText(this, "PIN saved successfully!", Toast.LENGTH_SHORT).show()
                // Fields are cleared only after a successful save, so a failed attempt keeps the
                // typed text for correction.
                etPin.text.clear()
                etConfirmPin.text.clear()
            }
        }
    }
}
