// Stands in for the phone itself (the host's part): the game installed, VPN consent and overlay permission
// given; launches MainActivity, types and taps views by id, runs the services the app starts and stops, runs
// the main looper, prints the app's log and writes PNGs of the main screen and of the overlay window.
// mvn -Pphone test -Dphone.capture=FILE -Dphone.steps=id=text,id=N,id,wait=S,intent=ACTION -Dphone.seconds=S -Dphone.out=DIR
package com.lorravik.phone

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.SeekBar
import com.lorravik.android.LorravikVpnService
import com.lorravik.android.MainActivity
import com.lorravik.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "w360dp-h760dp-xxhdpi")
class PhoneStandIn {
    private val app = RuntimeEnvironment.getApplication()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun phone() {
        ShadowLog.stream = System.out
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = LorravikVpnService.ALBION_PACKAGE })
        ShadowVpnService.setPrepareResult(null)
        ShadowSettings.setCanDrawOverlays(true)
        val licence = LicenseServerStandIn(app.getString(R.string.license_server_url)).apply { start() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("phone.steps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { step(activity, it) }
        run(System.getProperty("phone.seconds")?.toDouble() ?: 10.0)
        val out = File(System.getProperty("phone.out") ?: "target/phone").apply { mkdirs() }
        png(activity.window.decorView, File(out, "main.png"))
        // Over a dark backdrop, as over the game.
        overlay()?.let { png(it, File(out, "overlay.png"), 0xFF303030.toInt()) }
        // Disconnect, as the radar's notification does.
        services[LorravikVpnService::class.java.name]?.let { shadowOf(it.get()).lastForegroundNotification?.actions?.first()?.actionIntent?.send() }
        run(1.0)
        licence.stop()
        val threads = Thread.getAllStackTraces().keys.map { it.name }
            .filter { it.startsWith("Lorravik-") || it.contains("TProxy", true) || it.contains("SOCKS", true) }
        // 10808: the SOCKS port LorravikVpnService configures.
        val socks = runCatching { Socket("127.0.0.1", 10808).close() }.isSuccess
        Log.i(TAG, "PHONE_LEFT threads=$threads services=${services.keys} socksListening=$socks")
    }

    private fun step(activity: Activity, step: String) {
        Log.i(TAG, "PHONE_STEP $step")
        val name = step.substringBefore('=')
        val arg = step.substringAfter('=', "")
        when (name) {
            "wait" -> run(arg.toDouble())
            "intent" -> app.startService(Intent(arg).setClass(app, LorravikVpnService::class.java))
            else -> when (val view = activity.findViewById<View>(app.resources.getIdentifier(name, "id", app.packageName))) {
                null -> error("no view $name")
                is EditText -> view.setText(arg)
                is SeekBar -> drag(view, arg.toInt())
                else -> view.performClick()
            }
        }
        run(0.2)
    }

    // A finger down on the thumb, moved to the position of [progress], lifted.
    private fun drag(bar: SeekBar, progress: Int) {
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        fun x(p: Int) = bar.paddingLeft + track * (p - bar.min) / (bar.max - bar.min).toFloat()
        val down = SystemClock.uptimeMillis()
        for ((action, p) in listOf(MotionEvent.ACTION_DOWN to bar.progress, MotionEvent.ACTION_MOVE to progress, MotionEvent.ACTION_UP to progress)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x(p), bar.height / 2f, 0)
            bar.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    // Real time: the main looper and the clock advance in small steps while background threads run.
    private fun run(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            // The looper's clock moves in 50 ms jumps, so posted work and timers run up to 50 ms
            // late and in batches, where a phone's clock runs on continuously.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runServices()
            Thread.sleep(50)
        } while (System.nanoTime() < end)
    }

    // Android's part for services: create once and deliver each start; destroy on stopService or stopSelf.
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val started = shadowApp.nextStartedService
            val intent = started ?: shadowApp.nextStoppedService
            val name = intent?.component?.className ?: services.entries.firstOrNull { shadowOf(it.value.get()).isStoppedBySelf }?.key ?: return
            // Start ids come from one counter shared by all services, so a service sees gaps where
            // Android would number its own starts 1, 2, 3; the flags passed are always 0.
            if (started == null) services.remove(name)?.destroy()
            else services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, started).create() }
                .withIntent(started).startCommand(0, ++startId)
        }
    }

    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .firstOrNull { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun png(view: View, file: File, backdrop: Int = 0) {
        // A view not yet laid out is measured and placed at the full screen size, whereas a phone
        // sizes a window from its layout params, so such a PNG can show a larger area than the
        // phone would.
        if (view.width == 0) {
            val screen = app.resources.displayMetrics
            view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap).apply { drawColor(backdrop) })
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Log.i(TAG, "PHONE_PNG $file ${view.width}x${view.height}")
    }

    companion object {
        private const val TAG = "LorravikPhone"
    }
}
