package com.lorravik.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarOverlayServiceTest {
    private val players = PlayerTracker()
    private val resources = ResourceTracker()
    private val mobs = MobTracker()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        players.updateLocal(id = 1, name = "Me", x = 100f, y = 100f)
        RadarOverlayBridge.setState(RadarState(players, resources, mobs, DungeonTracker()))
    }

    @After
    fun tearDown() = RadarOverlayBridge.setState(null)

    private fun settings(vararg values: Pair<String, Int>) = app.getSharedPreferences(RadarSettings.PREFS_NAME, Context.MODE_PRIVATE)
        .edit().apply { values.forEach { (k, v) -> putInt(k, v) } }.apply()

    private fun show(): View {
        Robolectric.buildService(RadarOverlayService::class.java, Intent("com.lorravik.android.OVERLAY_SHOW")).create().startCommand(0, 1)
        return Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.single()
    }

    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun render(view: View): Bitmap {
        view.layout(0, 0, 1000, 1000)
        return Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun newPlayer(id: Int) = players.onNewCharacter(id, "P$id", "Guild", "", 0, 0f, 0f, 800f, 1000f, false, intArrayOf(1001, 0, 1003))

    @Test
    fun marksInRangeAreDrawnAndThoseOutOfRangeAreNot() {
        // Ranges 50 for resources and chests, 100 for the rest: 150 px radius / 100 m = 1.5 px per metre, world y up.
        settings("resource_max_distance" to 50, "chest_max_distance" to 50, "resource_opacity_percent" to 100)
        RadarAssetIndex.install(app.assets.list("radar/resources")!!.map { "radar/resources/$it" })
        resources.upsert(DetectedResource(10, 0, 4, 130f, 100f))
        resources.upsert(DetectedResource(11, 23, 4, 100f, 40f))
        mobs.upsert(DetectedMob(20, 51900, 60f, 100f, rarity = 2))
        mobs.upsert(DetectedMob(21, 51900, 100f, 170f, rarity = 2))
        newPlayer(2)
        players.onMove(2, 120f, 120f)
        val view = show()
        val bitmap = render(view)
        assertEquals(0xFF8D6E63.toInt(), bitmap.getPixel(545, 500))
        assertEquals(0, bitmap.getPixel(500, 590))
        assertEquals(0xFF2196F3.toInt(), bitmap.getPixel(440, 500))
        assertEquals(0, bitmap.getPixel(500, 395))
        assertEquals(0xFFFFEB3B.toInt(), bitmap.getPixel(530, 470))
        assertEquals(0xFF00E676.toInt(), bitmap.getPixel(500, 500))

        settings("resource_max_distance" to 20)
        assertEquals(0, render(view).getPixel(545, 500))
    }

    @Test
    fun cardsKeepToMaxAndMemory() {
        settings("player_card_max" to 2, "player_card_memory_seconds" to 1)
        (2..4).forEach(::newPlayer)
        val view = show()
        after(100)
        // Cards are 88 px high with 6 px between them, from y = 8; x = 10 is inside a card's left padding.
        fun cards() = render(view).let { b -> (0..2).count { b.getPixel(10, 52 + it * 94) != 0 } }
        assertEquals(2, cards())
        (2..4).forEach(players::onLeave)
        after(600)
        assertEquals(2, cards())
        after(600)
        assertEquals(0, cards())
    }

    @Test
    fun alertSoundsOncePerNewPlayer() {
        show()
        newPlayer(2)
        after(300)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        players.onLeave(2)
        newPlayer(2)
        after(1000)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        newPlayer(3)
        after(300)
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
        settings("player_alert_volume" to 0)
        newPlayer(4)
        after(300)
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }
}
