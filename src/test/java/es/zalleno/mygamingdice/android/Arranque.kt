package es.zalleno.mygamingdice.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The start command, not a test (surefire's default run leaves it out): `mvn test -Dtest=Arranque`.
 * Android's host here is Robolectric. The app is launched as the launcher does, through its
 * manifest's launcher intent; it prints the two info texts and saves its window to target/arranque.png.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        // Host setup: Robolectric's MediaPlayer decodes no audio, so it is told each sound's length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(intent.component!!.className) as Class<Activity>
        val actividad = Robolectric.buildActivity(clase, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println(actividad.findViewById<TextView>(R.id.info).text)
        println(actividad.findViewById<TextView>(R.id.info2).text)
        val ventana = actividad.window.decorView
        val imagen = Bitmap.createBitmap(ventana.width, ventana.height, Bitmap.Config.ARGB_8888)
        ventana.draw(Canvas(imagen))
        File("target/arranque.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/arranque.png")
    }
}
