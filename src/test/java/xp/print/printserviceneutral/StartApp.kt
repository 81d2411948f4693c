/*
 * A single test builds the launcher activity through its whole lifecycle on a fixed 360 by 640 dp
 * xhdpi screen. It reads the view tree and any showing dialog into text lines, draws the window
 * into a bitmap, and stops Koin when done.
 */
package xp.print.printserviceneutral

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import xp.print.printserviceneutral.ui.addprinter.AddPrintersActivity
import java.io.File

/**
 * The app's start in Robolectric, its host here: App from the manifest, then the launcher screen,
 * AddPrintersActivity. Prints the texts the screen shows and writes a picture of it to
 * target/app-start.png. Run with: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    /**
     * Walks depth first; an invisible view ends the walk for its whole subtree, so hidden children
     * are never listed.
     */
    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        // A toolbar gives one line such as "toolbar: Title [Save]", listing only its visible menu
        // items.
        if (view is Toolbar) out += "toolbar: ${view.title}" + (0 until view.menu.size()).map { view.menu.getItem(it) }
            .filter { it.isVisible }.joinToString("") { " [${it.title}]" }
        if (view is TextView && view.text.isNotEmpty()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(AddPrintersActivity::class.java).setup().get()
        // Runs the work posted to the main looper, so the screen is settled before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val shown = mutableListOf<String>()
        texts(root, shown)
        println("AddPrintersActivity shows:")
        shown.forEach { println("  $it") }
        // Only the most recent dialog is printed, and only while it is showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("dialog on top:")
            mutableListOf<String>().also { texts(dialog.window!!.decorView, it) }.forEach { println("  $it") }
        }
        // The bitmap matches the laid-out window; at 360 dp and xhdpi's 2 pixels per dp it is 720
        // pixels wide.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory, so a target directory must exist there.
        File("target/app-start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/app-start.png (${root.width} x ${root.height})")
        stopKoin()
    }
}
