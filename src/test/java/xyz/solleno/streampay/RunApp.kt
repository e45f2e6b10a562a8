package xyz.solleno.streampay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (MainActivity) against the local stand-ins (README: the run command), prints what
 * the connect screen shows and saves a picture of it to target/connect-screen.png. Only run when
 * asked for by name (-Dtest=RunApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {

    @Test
    fun run() {
        // Set before the activity is built, so the app starts against local addresses.
        System.setProperty("streampay.signal_url", "http://127.0.0.1:3000")
        System.setProperty("streampay.algod_url", "http://127.0.0.1")
        System.setProperty("streampay.facilitator_url", "http://127.0.0.1:4020")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        printTexts(screen)
        // The decor view has its size only once setup has laid it out; a zero size makes
        // createBitmap throw.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // The target directory must already exist, or opening the file throws.
        File("target/connect-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/connect-screen.png")
    }

    private fun printTexts(view: View) {
        // An empty field prints its hint in brackets instead.
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) println(view.text.ifEmpty { "[${view.hint}]" })
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
