package com.bravidor.entregas

import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class LoginActivityTest : AppTest() {
    @Test
    fun launcherShowsTheLoginForm() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<TextInputEditText>(R.id.userET))
        assertNotNull(activity.findViewById<TextInputEditText>(R.id.passwordET))
        assertEquals("Iniciar sesión", activity.findViewById<Button>(R.id.loginButton).text.toString())
    }
}
