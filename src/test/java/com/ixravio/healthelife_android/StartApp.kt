/*
 * Starts a ServerReplacement and stores its URL as the mobile server before the launcher activity
 * is built. Any request the screen makes during startup therefore reaches the replacement. Once
 * the main looper has drained, the decor view is rendered into a bitmap and written as a PNG. The
 * visible view tree is then walked to print its texts. The use block closes the server once all of
 * this is done.
 */
package com.ixravio.healthelife_android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import devicestandin.AndroidKeyStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.ServerReplacement
import java.io.File
import java.io.FileOutputStream

/**
 * The start (not a test; run it with `mvn -B test -Dtest=StartApp`): runs the app in Robolectric against the server
 * replacement on 127.0.0.1, opens the manifest's launcher activity, saves the screen as target/start/<screen>.png
 * and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // use closes the server even if building or drawing the screen throws.
        ServerReplacement.start().use { server ->
            val context = RuntimeEnvironment.getApplication()
            // Stored before the activity is built so that code reading the mobile server URL
            // during startup already sees the replacement.
            HLSharePreference.setHLMobileServerUrl(server.url("/"), context)
            AndroidKeyStoreStandIn.install()
            // The !! fails at once if the package declares no launcher activity.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val screenClass = Class.forName(launch.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(screenClass, launch).setup().get()
            // Runs work posted to the main thread during setup so the screen is captured in its
            // settled state.
            shadowOf(Looper.getMainLooper()).idle()

            val decor = screen.window.decorView
            // If layout never ran, the decor is laid out by hand. 720x1280 px is the configured
            // 360x640 dp at xhdpi's 2x density. createBitmap would throw on a zero width or
            // height.
            if (decor.width == 0 || decor.height == 0) {
                decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
                decor.layout(0, 0, 720, 1280)
            }
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // The PNG is named after the activity's simple class name, so each launcher screen
            // keeps its own file under target/start.
            val png = File("target/start/${screenClass.simpleName}.png")
            png.parentFile!!.mkdirs()
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Started ${screenClass.simpleName} (server replacement at ${server.url("/")}); screen saved to ${png.absolutePath}")
            println("Texts on the screen:")
            printTexts(decor)
        }
    }

    /**
     * Depth-first walk that stops at any view not VISIBLE, so hidden or gone subtrees print
     * nothing. A ViewGroup's children are visited in index order. Empty texts are skipped.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
