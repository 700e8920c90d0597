package com.lorravik.android

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import kotlin.math.hypot

/** Draws RadarOverlayBridge's state over the game, with the main screen's settings, player cards and the new-player tone. */
class RadarOverlayService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var prefs: SharedPreferences
    private var view: View? = null
    private val cards = HashMap<Int, Pair<DetectedPlayer, Long>>()
    private val seen = HashSet<Int>()
    private val icons = HashMap<String, Bitmap?>()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tick = object : Runnable {
        override fun run() {
            RadarOverlayBridge.state?.let(::remember)
            view?.invalidate()
            handler.postDelayed(this, 250)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AlbionItemDatabase.load(this)
        AlbionMobCatalog.load(this)
        prefs = getSharedPreferences(RadarSettings.PREFS_NAME, MODE_PRIVATE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action != ACTION_SHOW || view != null) return START_NOT_STICKY
        if (!Settings.canDrawOverlays(this)) {
            Log.w(TAG, "OVERLAY_DENIED")
            stopSelf()
            return START_NOT_STICKY
        }
        val overlay = object : View(this) {
            override fun onDraw(canvas: Canvas) = drawRadar(canvas, width / 2f, height / 2f)
        }
        getSystemService(WindowManager::class.java).addView(overlay, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ))
        view = overlay
        handler.post(tick)
        Log.i(TAG, "OVERLAY_SHOWN")
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        view?.let { getSystemService(WindowManager::class.java).removeView(it) }
        view = null
        Log.i(TAG, "OVERLAY_HIDDEN")
        super.onDestroy()
    }

    private fun setting(key: String) = RadarSettings.get(prefs, key)

    // Cards outlive their player by player_card_memory_seconds; a player id never seen before sounds the tone.
    private fun remember(state: RadarState) {
        val now = SystemClock.uptimeMillis()
        val volume = setting("player_alert_volume")
        for (p in state.players.snapshot()) {
            cards[p.id] = p to now
            if (seen.add(p.id)) {
                Log.i(TAG, "PLAYER_ALERT id=${p.id} volume=$volume")
                if (volume > 0) ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume).let { tone ->
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                    handler.postDelayed({ tone.release() }, 300)
                }
            }
        }
        val memoryMs = setting("player_card_memory_seconds") * 1000L
        cards.values.removeAll { now - it.second > memoryMs }
    }

    private fun drawRadar(c: Canvas, cx: Float, cy: Float) {
        val state = RadarOverlayBridge.state ?: return
        drawCards(c)
        val me = state.players.localPlayer() ?: return
        val resourceRange = setting("resource_max_distance")
        val chestRange = setting("chest_max_distance")
        val mistRange = setting("mist_max_distance")
        val dungeonRange = setting("dungeon_max_distance")
        // The circle's diameter is resource_circle_size px and its radius spans the largest range: px per metre = radius / that range. World x right, world y up.
        val radius = setting("resource_circle_size") / 2f
        val ppm = radius / maxOf(resourceRange, chestRange, mistRange, dungeonRange)
        fill.style = Paint.Style.STROKE
        fill.color = 0x80FFFFFF.toInt()
        c.drawCircle(cx, cy, radius, fill)
        fill.style = Paint.Style.FILL
        text.textAlign = Paint.Align.CENTER

        fun mark(x: Float, y: Float, range: Int, color: Int, sizePct: Int, alphaPct: Int = 100, label: String? = null, asset: String? = null) {
            val dx = x - me.x
            val dy = y - me.y
            if (hypot(dx, dy) > range) return
            val px = cx + dx * ppm
            val py = cy - dy * ppm
            val r = 10f * sizePct / 100
            fill.color = color
            fill.alpha = 255 * alphaPct / 100
            val icon = asset?.let { path -> icons.getOrPut(path) { runCatching { assets.open(path).use(BitmapFactory::decodeStream) }.getOrNull() } }
            if (icon != null) c.drawBitmap(icon, null, RectF(px - 1.6f * r, py - 1.6f * r, px + 1.6f * r, py + 1.6f * r), fill)
            else c.drawCircle(px, py, r, fill)
            if (label == null) return
            text.color = 0xFFFFFFFF.toInt()
            text.alpha = fill.alpha
            text.textSize = 12f * sizePct / 100
            c.drawText(label, px, py + r + text.textSize, text)
        }

        val resSize = setting("resource_icon_size_percent")
        val resAlpha = setting("resource_opacity_percent")
        for (r in state.resources.snapshot()) {
            val color = COLORS.getValue(LivingResourceRules.categoryFromHarvestableType(r.type))
            mark(r.x, r.y, resourceRange, color, resSize, resAlpha, "${r.tier}.${r.enchantment}")
        }
        for (m in state.mobs.snapshot()) {
            val p = MobPresentationRules.resolve(m)
            when (p.kind) {
                SpecialMobKind.NORMAL -> mark(m.x, m.y, resourceRange, p.living?.let { COLORS.getValue(it.category) } ?: MOB,
                    resSize, resAlpha, "${p.tier}.${p.enchantment}")
                SpecialMobKind.HIDDEN_CHEST -> mark(m.x, m.y, chestRange, SPECIAL, setting("chest_icon_size_percent"), asset = p.asset)
                else -> mark(m.x, m.y, mistRange, SPECIAL, setting("mist_icon_size_percent"), asset = p.asset)
            }
        }
        for (d in state.dungeons.snapshot()) {
            mark(d.x, d.y, dungeonRange, DUNGEON, setting("dungeon_icon_size_percent"), setting("dungeon_opacity_percent"), "T${d.tier} ${d.baseName}")
        }
        for (p in state.players.snapshot()) if (p.hasPosition) mark(p.x, p.y, Int.MAX_VALUE, PLAYER, 80)
        mark(me.x, me.y, Int.MAX_VALUE, LOCAL, 80)
    }

    // Top-left panels, most recently seen first.
    private fun drawCards(c: Canvas) {
        val k = setting("player_card_size_percent") / 100f
        val alpha = 255 * setting("player_card_opacity_percent") / 100
        val line = 18f * k
        val height = 4 * line + 16f * k
        text.textAlign = Paint.Align.LEFT
        text.textSize = 14f * k
        cards.values.sortedByDescending { it.second }.take(setting("player_card_max")).forEachIndexed { i, (p, _) ->
            val top = 8f + i * (height + 6f)
            fill.color = 0xFF202020.toInt()
            fill.alpha = alpha
            c.drawRect(8f, top, 8f + 240f * k, top + height, fill)
            text.color = 0xFFFFFFFF.toInt()
            text.alpha = alpha
            val weapon = AlbionItemDatabase.get(PlayerEquipment(p.equipment).item(EquipmentSlot.MAIN_HAND))?.displayName ?: "-"
            listOf(p.name, p.guild.ifBlank { p.alliance }.ifBlank { "-" },
                "HP ${p.currentHealth.toInt()}/${p.maxHealth.toInt()}  IP ${AlbionItemDatabase.averageIp(p.equipment)}", weapon)
                .forEachIndexed { n, s -> c.drawText(s, 8f + 8f * k, top + 8f * k + (n + 1) * line - 4f * k, text) }
        }
    }

    companion object {
        const val ACTION_SHOW = "com.lorravik.android.OVERLAY_SHOW"
        private const val TAG = "LorravikOverlay"
        private const val MOB = 0xFFE53935.toInt()
        private const val SPECIAL = 0xFFE040FB.toInt()
        private const val DUNGEON = 0xFF00BCD4.toInt()
        private const val PLAYER = 0xFFFFEB3B.toInt()
        private const val LOCAL = 0xFF00E676.toInt()
        private val COLORS = mapOf(
            ResourceCategory.LOG to 0xFF8D6E63.toInt(),
            ResourceCategory.ROCK to 0xFF9E9E9E.toInt(),
            ResourceCategory.FIBER to 0xFFCDDC39.toInt(),
            ResourceCategory.HIDE to 0xFFFF9800.toInt(),
            ResourceCategory.ORE to 0xFF42A5F5.toInt(),
            ResourceCategory.NONE to 0xFFFFFFFF.toInt(),
        )
    }
}
