package com.dratevio.school

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.dratevio.school.start.Host
import com.dratevio.school.widget.GuideViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * The start command (README "## Start"): `mvn -q test -Dtest=StartRunner`. Starts the backend stand-in, launches
 * the program from its launcher under Robolectric (the manifest's App, then LaunchActivity) and walks what a
 * first-time user sees: privacy dialog accepted, the guide, the login page; then, signed in as a seed user, Main
 * and its five tabs. Prints each screen's class and texts and saves a PNG of it in target/start-screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunner {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            println("backend stand-in at " + Host.startServer().baseUrl())
        }
    }

    private var shot = 0

    private fun show(title: String, root: View?, texts: List<String>) {
        println("\n== $title")
        texts.forEach { println("   $it") }
        root ?: return
        try {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-screens/%02d-%s.png".format(++shot, title.substringAfterLast('.').replace(Regex("\\W+"), "_")))
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Throwable) {
            println("   (no PNG: $e)")
        }
    }

    private fun show(activity: Activity, what: String = "") =
        show(activity.javaClass.name + what, activity.window.decorView, Host.texts(activity))

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: " + app.javaClass.name)
        // the device's free space, which OkDownload checks before it writes a download
        ShadowStatFs.registerStats(app.cacheDir, 1000, 1000, 1000)
        val launch = Host.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))
        show(launch)
        val privacy = ShadowDialog.getLatestDialog()
        show(privacy.javaClass.name, privacy.window?.decorView, Host.texts(privacy))
        privacy.findViewById<View>(R.id.tv_agree).performClick()

        val guide = Host.awaitNext(launch, "the guide")
        // the splash went on after the JS bundle update: each bundle the backend serves, as the files dir now holds it
        println("\n== JS bundle update")
        val bundles = File("stubs/server/bundles")
        bundles.walk().filter { it.extension == "js" }.forEach {
            val placed = File(app.filesDir, it.relativeTo(bundles).path)
            println("   ${it.relativeTo(bundles)}: " + if (placed.isFile && placed.readBytes().contentEquals(it.readBytes())) "placed" else "not placed")
        }
        val pager = guide.findViewById<GuideViewPager>(R.id.vpGuide)
        for (page in 0 until pager.adapter!!.count) {
            pager.currentItem = page
            Host.waitFor("page $page") { true }
            show(guide, " (page ${page + 1} of ${pager.adapter!!.count})")
        }
        Host.tap(pager)

        val login = Host.awaitNext(guide, "the login page")
        show(login)
        // the login page's script signs the seed user in and hands the token to the app
        Host.call(login, "LoginPage", """{"action":"native","data":{"path":"home","token":"${Host.signIn()}"}}""")

        val main = Host.awaitNext(null, "Main")
        Host.waitFor("Main's start-up data") { Host.server.actions.contains("lx.im.friend.apply.init") }
        show(main)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        for (i in 0 until nav.menu.size()) {
            nav.selectedItemId = nav.menu.getItem(i).itemId
            Host.waitFor("tab $i") { true }
            show(main, " (tab ${nav.menu.getItem(i).title})")
        }
    }
}
