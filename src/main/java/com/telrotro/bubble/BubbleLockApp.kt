package com.telrotro.bubble

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

import com.telrotro.bubble.utils.PreferenceManager

class BubbleLockApp : Application() {
    override fun onCreate() {
        super.onCreate()
        
        // Apply saved theme mode on app start
        val prefManager = PreferenceManager(this)
        // Only 1 and 2 pick a fixed mode; any other stored value follows the system.
        val themeMode = when (prefManager.getThemeMode()) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO      // Light mode
            2 -> AppCompatDelegate.MODE_NIGHT_YES     // Dark mode
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM // System default
        }
        // Set before any activity is created, so the first screen already uses it.
        AppCompatDelegate.setDefaultNightMode(themeMode)
    }
}
