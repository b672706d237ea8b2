package com.bravidor.entregas.Utility

import android.content.Context

import com.bravidor.entregas.ModelDB.Items.Usuario

class Helper {
    /**
     * Whether a screen of the app is open, in front or behind; BaseActivity keeps Usuario.appState.
     */
    fun isRunning(context: Context): Boolean {
        // True for both "foreground" and "background". Only the last screen's onDestroy sets
        // "closed".
        return Usuario.appState != "closed"
    }
}
