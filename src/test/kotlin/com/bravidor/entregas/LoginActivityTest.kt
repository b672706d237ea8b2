/*
 * Tests the login screen: its form, signing in against the fake server, error messages, a stored
 * session and the version check. typeAndLogin fills both fields and clicks the button.
 * startedActivity peeks at the next intent the activity started without consuming it, so waitFor
 * can poll it again and again. Tests then check the stored preferences and the order of the server
 * calls.
 */
package com.bravidor.entregas

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.bravidor.entregas.ModelDB.Items.Usuario
import com.bravidor.entregas.Utility.PrefsEnum
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {
    private fun typeAndLogin(activity: LoginActivity, usuario: String, contrasena: String) {
        activity.findViewById<TextInputEditText>(R.id.userET).setText(usuario)
        activity.findViewById<TextInputEditText>(R.id.passwordET).setText(contrasena)
        activity.findViewById<Button>(R.id.loginButton).performClick()
    }

    private fun startedActivity(activity: LoginActivity): Intent? = shadowOf(activity).peekNextStartedActivity()

    @Test
    fun launcherShowsTheLoginForm() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val texts = shownTexts(activity)
        // The version line with its code number is part of the form's shown texts.
        assertTrue(texts.toString(), texts.containsAll(listOf("Iniciar sesión", "Versión: 1.2.1 - Código (17)")))
    }

    @Test
    fun loginWithASeededDriverOpensHomeWithItsThreePages() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        typeAndLogin(activity, "jperez", "entrega123")
        waitFor("home") { startedActivity(activity)?.component?.className == MainActivity::class.java.name }
        assertEquals("Juan Pérez", Usuario.getValue(activity, PrefsEnum.nombre))
        assertEquals("15", app.getSharedPreferences("Preferences", 0).getString("id_chofer", ""))
        // Only the token and user requests are kept, so the check is that the token was asked for
        // before the user.
        assertEquals(listOf("/get_token", "/get_usuario"), server.received.map { it.first }.filter { it == "/get_token" || it == "/get_usuario" })

        // Home is built from the intent that login started, and its pager must have exactly these
        // three page titles.
        val main = Robolectric.buildActivity(MainActivity::class.java, startedActivity(activity)).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(listOf("Entregas", "Mapa", "Resumen"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        assertTrue(shownTexts(main).contains("Pendientes"))
    }

    @Test
    fun anEmptyUserOrAWrongPasswordSaysWhatIsWrong() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Typing starts only after the version check reports the app as current.
        waitFor("the version check") { shownTexts(activity).contains("Tu aplicación está actualizada") }
        typeAndLogin(activity, "", "entrega123")
        waitFor("the missing user") { shownTexts(activity).contains("Escribe tu usuario") }
        // An empty user is rejected on the device, and no token request reaches the server.
        assertTrue(server.received("/get_token").isEmpty())

        typeAndLogin(activity, "jperez", "equivocada")
        waitFor("the server's message") { shownTexts(activity).contains("Usuario o contraseña incorrectos") }
        // A rejected password shows the server's message and starts no activity.
        assertEquals(null, startedActivity(activity))
    }

    @Test
    fun aStoredSessionSkipsTheForm() {
        signIn()
        // Only the in-memory user values are cleared; the stored session still sends the login
        // screen straight to home.
        Usuario.clearValues()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, startedActivity(activity)?.component?.className)
    }

    @Test
    fun aNewerAppVersionShowsTheUpdateAlertThatOpensTheStore() {
        // A server code version above the app's own code 17 raises the update alert, whose
        // positive button opens the store page for the package.
        server.lastCodeVersion = 18
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("the update alert") { dialogTexts().contains("Hay una nueva versión de la aplicación, actualízala para continuar") }
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the store page") { startedActivity(activity) != null }
        val store = startedActivity(activity)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.bravidor.entregas"), store.data)
    }
}
