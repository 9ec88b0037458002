/*
 * Gives typed getters and setters over one private SharedPreferences file, with each pair sharing
 * a key from the companion. Unset keys fall back to defaults in the getters: auto-lock, shake and
 * PIN off, timer 30, theme and colour 0, and an empty PIN. Setters write with apply, which updates
 * the in-memory values at once and writes to disk in the background, so a getter called right
 * after sees the new value.
 */
package com.telrotro.bubble.utils

import android.content.Context

class PreferenceManager(context: Context) {

    /**
     * SharedPreferences instances are cached per name within a process, so the service and the
     * screens read each other's writes.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 0 = system, 1 = light, 2 = dark
    fun getThemeMode(): Int = prefs.getInt(KEY_THEME_MODE, 0)

    fun setThemeMode(mode: Int) = prefs.edit().putInt(KEY_THEME_MODE, mode).apply()

    fun isAutoLockEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_LOCK, false)

    fun setAutoLockEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO_LOCK, enabled).apply()

    // Seconds after which the bubble service locks the screen; 0 = disabled
    fun getAutoLockTimer(): Int = prefs.getInt(KEY_AUTO_LOCK_TIMER, 30)

    fun setAutoLockTimer(seconds: Int) = prefs.edit().putInt(KEY_AUTO_LOCK_TIMER, seconds).apply()

    fun isShakeToLockEnabled(): Boolean = prefs.getBoolean(KEY_SHAKE_TO_LOCK, false)

    fun setShakeToLockEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_SHAKE_TO_LOCK, enabled).apply()

    // Index into SettingsActivity.bubbleColors
    fun getBubbleColor(): Int = prefs.getInt(KEY_BUBBLE_COLOR, 0)

    fun setBubbleColor(index: Int) = prefs.edit().putInt(KEY_BUBBLE_COLOR, index).apply()

    fun isPinEnabled(): Boolean = prefs.getBoolean(KEY_PIN_ENABLED, false)

    fun setPinEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_PIN_ENABLED, enabled).apply()

    // Empty when no PIN has been saved
    fun getPin(): String = prefs.getString(KEY_PIN, "") ?: ""

    fun setPin(pin: String) = prefs.edit().putString(KEY_PIN, pin).apply()

    companion object {
        private const val PREFS_NAME = "bubble_lock_prefs"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_AUTO_LOCK = "auto_lock_enabled"
        private const val KEY_AUTO_LOCK_TIMER = "auto_lock_timer"
        private const val KEY_SHAKE_TO_LOCK = "shake_to_lock_enabled"
        private const val KEY_BUBBLE_COLOR = "bubble_color"
        private const val KEY_PIN_ENABLED = "pin_enabled"
        private const val KEY_PIN = "pin"
    }
}
