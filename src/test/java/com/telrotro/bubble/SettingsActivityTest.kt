/*
 * Robolectric tests for SettingsActivity. Each test launches a fresh activity, acts on one
 * control, and checks the stored preference, what the screen shows, the latest toast and any
 * intent sent to BubbleService. PIN saving is checked through its rejection cases (empty, too
 * short, mismatch) before the success case. The timer bar maps each step to five seconds and
 * stores the value only when the touch ends.
 */
package com.telrotro.bubble

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate

import com.telrotro.bubble.service.BubbleService
import com.telrotro.bubble.utils.PreferenceManager

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager(app)

    private fun launch() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun pinSwitchIsSavedAndShowsThePinFields() {
        val activity = launch()
        val pinField = activity.findViewById<EditText>(R.id.etPin)
        // The PIN fields stay hidden until the switch is turned on.
        assertEquals(View.GONE, pinField.visibility)
        activity.findViewById<Switch>(R.id.switchPinLock).performClick()
        assertTrue(prefs.isPinEnabled())
        assertEquals(View.VISIBLE, pinField.visibility)
    }

    @Test
    fun savePinChecksEmptyLengthAndMatchBeforeStoring() {
        val activity = launch()
        val pin = activity.findViewById<EditText>(R.id.etPin)
        val confirm = activity.findViewById<EditText>(R.id.etConfirmPin)
        fun save(first: String, second: String): String {
            pin.setText(first)
            confirm.setText(second)
            activity.findViewById<View>(R.id.btnSavePin).performClick()
            return toast()
        }
        assertEquals("Please enter a PIN", save("", ""))
        assertEquals("PIN must be at least 4 digits", save("123", "123"))
        assertEquals("PINs do not match", save("1234", "1243"))
        // None of the three rejected attempts stored a PIN.
        assertEquals("", prefs.getPin())

        assertEquals("PIN saved successfully!", save("1234", "1234"))
        assertEquals("1234", prefs.getPin())
        // Both fields are emptied after a successful save.
        assertEquals("", pin.text.toString() + confirm.text.toString())
    }

    @Test
    fun timerMovesInFiveSecondStepsAndIsSavedOnRelease() {
        prefs.setAutoLockTimer(45)
        val activity = launch()
        val bar = activity.findViewById<SeekBar>(R.id.seekBarTimer)
        val label = activity.findViewById<TextView>(R.id.tvTimerValue)
        // 45 seconds loads as progress 9, at one step per 5 s.
        assertEquals(9, bar.progress)
        assertEquals("45 seconds", label.text.toString())

        // Progress 0 shows Disabled; progress 6 shows 30 seconds.
        bar.progress = 0
        assertEquals("Disabled", label.text.toString())
        bar.progress = 6
        assertEquals("30 seconds", label.text.toString())
        // Moving the bar changes only the label; the value is stored in onStopTrackingTouch.
        assertEquals(45, prefs.getAutoLockTimer())
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(30, prefs.getAutoLockTimer())
        assertEquals("Auto-lock set to 30 seconds", toast())
    }

    @Test
    fun shakeSwitchIsLoadedSavedAndRestartsARunningService() {
        prefs.setShakeToLockEnabled(true)
        // create sets the running flag before the switch is clicked, so the switch restarts the
        // service.
        val service = Robolectric.buildService(BubbleService::class.java).create()
        val shake = launch().findViewById<Switch>(R.id.switchShakeToLock)
        // The switch loads its state from the stored value.
        assertTrue(shake.isChecked)
        assertNull(shadowOf(app).nextStoppedService)
        shake.performClick()
        service.destroy()
        assertFalse(prefs.isShakeToLockEnabled())
        assertEquals("Shake to lock disabled", toast())
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun themeChoiceIsLoadedSavedAndApplied() {
        prefs.setThemeMode(1)
        val activity = launch()
        assertTrue(activity.findViewById<RadioButton>(R.id.radioLight).isChecked)
        activity.findViewById<RadioButton>(R.id.radioDark).performClick()
        assertEquals(2, prefs.getThemeMode())
        // The new theme is applied at once, not only saved.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun colourTapSavesMarksAndUpdatesTheService() {
        val activity = launch()
        val swatches = activity.findViewById<LinearLayout>(R.id.colorContainer)
        assertNotNull((swatches.getChildAt(0) as ImageView).drawable)
        swatches.getChildAt(3).performClick()
        assertEquals(3, prefs.getBubbleColor())
        // There are eight swatches; only the selected one carries a drawable as its mark.
        assertEquals(8, swatches.childCount)
        assertNull((swatches.getChildAt(0) as ImageView).drawable)
        assertNotNull((swatches.getChildAt(3) as ImageView).drawable)
        assertEquals("Color Updated", toast())
        // A colour change queues the update action whether or not a service runs.
        assertEquals("com.telrotro.bubble.UPDATE_SETTINGS", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun backClosesSettings() {
        val activity = launch()
        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
