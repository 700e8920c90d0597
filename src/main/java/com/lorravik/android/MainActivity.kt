package com.lorravik.android

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

/** Main screen: start/stop of the radar, sign-in, PT/EN and the sixteen settings the overlay reads. */
class MainActivity : Activity() {
    private class Bar(
        val label: Int, val seek: Int, val value: Int, val key: String, val offset: Int, val step: Int, val max: Int,
        val pt: String, val en: String, val listener: (TextView, SharedPreferences) -> SeekBar.OnSeekBarChangeListener,
    )

    private val bars = listOf(
        Bar(R.id.resource_range_label, R.id.resource_range_seek, R.id.resource_range_value, "resource_max_distance", 50, 1, 150, "Alcance dos recursos", "Resource range", ::ResourceRangeSeekListener),
        Bar(R.id.resource_icon_size_label, R.id.resource_icon_size_seek, R.id.resource_icon_size_value, "resource_icon_size_percent", 50, 1, 150, "Tamanho dos recursos", "Resource size", ::ResourceIconSizeSeekListener),
        Bar(R.id.resource_opacity_label, R.id.resource_opacity_seek, R.id.resource_opacity_value, "resource_opacity_percent", 20, 1, 80, "Opacidade dos recursos", "Resource opacity", ::ResourceOpacitySeekListener),
        Bar(R.id.resource_circle_size_label, R.id.resource_circle_size_seek, R.id.resource_circle_size_value, "resource_circle_size", 240, 1, 360, "Tamanho do círculo", "Circle size", ::ResourceCircleSizeSeekListener),
        Bar(R.id.chest_range_label, R.id.chest_range_seek, R.id.chest_range_value, "chest_max_distance", 50, 1, 150, "Alcance dos baús", "Chest range", ::ChestRangeSeekListener),
        Bar(R.id.chest_size_label, R.id.chest_size_seek, R.id.chest_size_value, "chest_icon_size_percent", 50, 10, 15, "Tamanho dos baús", "Chest size", ::ChestSizeSeekListener),
        Bar(R.id.mist_range_label, R.id.mist_range_seek, R.id.mist_range_value, "mist_max_distance", 50, 1, 150, "Alcance das brumas", "Mist range", ::MistRangeSeekListener),
        Bar(R.id.mist_icon_size_label, R.id.mist_icon_size_seek, R.id.mist_icon_size_value, "mist_icon_size_percent", 50, 10, 15, "Tamanho das brumas", "Mist size", ::MistIconSizeSeekListener),
        Bar(R.id.dungeon_range_label, R.id.dungeon_range_seek, R.id.dungeon_range_value, "dungeon_max_distance", 50, 1, 150, "Alcance das masmorras", "Dungeon range", ::DungeonRangeSeekListener),
        Bar(R.id.dungeon_size_label, R.id.dungeon_size_seek, R.id.dungeon_size_value, "dungeon_icon_size_percent", 50, 10, 15, "Tamanho das masmorras", "Dungeon size", ::DungeonSizeSeekListener),
        Bar(R.id.dungeon_opacity_label, R.id.dungeon_opacity_seek, R.id.dungeon_opacity_value, "dungeon_opacity_percent", 20, 1, 80, "Opacidade das masmorras", "Dungeon opacity", ::DungeonOpacitySeekListener),
        Bar(R.id.player_max_cards_label, R.id.player_max_cards_seek, R.id.player_max_cards_value, "player_card_max", 1, 1, 9, "Máximo de cartões", "Max player cards", ::PlayerMaxCardsSeekListener),
        Bar(R.id.player_memory_label, R.id.player_memory_seek, R.id.player_memory_value, "player_card_memory_seconds", 1, 1, 59, "Memória dos cartões", "Card memory", ::PlayerMemorySeekListener),
        Bar(R.id.player_card_size_label, R.id.player_card_size_seek, R.id.player_card_size_value, "player_card_size_percent", 60, 10, 14, "Tamanho dos cartões", "Card size", ::PlayerCardSizeSeekListener),
        Bar(R.id.player_card_opacity_label, R.id.player_card_opacity_seek, R.id.player_card_opacity_value, "player_card_opacity_percent", 20, 1, 80, "Opacidade dos cartões", "Card opacity", ::PlayerCardOpacitySeekListener),
        Bar(R.id.player_volume_label, R.id.player_volume_seek, R.id.player_volume_value, "player_alert_volume", 0, 1, 100, "Volume do alerta", "Alert volume", ::PlayerVolumeSeekListener),
    )

    private lateinit var prefs: SharedPreferences
    private var auth: MobileAuth.Result? = null
    private var signingIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The dispatcher names mobs from the catalog as soon as the radar decodes them.
        AlbionMobCatalog.load(this)
        prefs = getSharedPreferences(RadarSettings.PREFS_NAME, MODE_PRIVATE)
        AppLang.en = prefs.getBoolean(RadarSettings.LANGUAGE_EN, false)
        for (bar in bars) {
            val seek = findViewById<SeekBar>(bar.seek)
            val listener = bar.listener(findViewById(bar.value), prefs)
            seek.max = bar.max
            seek.progress = ((RadarSettings.get(prefs, bar.key) - bar.offset) / bar.step).coerceIn(0, bar.max)
            seek.setOnSeekBarChangeListener(listener)
            // setProgress não chama o listener quando o progresso fica em 0: rotula direto (fromUser=false não grava).
            listener.onProgressChanged(seek, seek.progress, false)
        }
        findViewById<CompoundButton>(R.id.language_switch).apply {
            isChecked = AppLang.en
            setOnCheckedChangeListener { _, checked ->
                AppLang.en = checked
                prefs.edit().putBoolean(RadarSettings.LANGUAGE_EN, checked).apply()
                relabel()
            }
        }
        findViewById<Button>(R.id.start_button).setOnClickListener { start() }
        findViewById<Button>(R.id.stop_button).setOnClickListener { sendToRadar(LorravikVpnService.ACTION_STOP) }
        findViewById<Button>(R.id.login_button).setOnClickListener { signIn() }
    }

    override fun onResume() {
        super.onResume()
        relabel()
    }

    private fun start() {
        if (!Settings.canDrawOverlays(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, VPN_REQUEST) else sendToRadar(LorravikVpnService.ACTION_START)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_REQUEST && resultCode == RESULT_OK) sendToRadar(LorravikVpnService.ACTION_START)
    }

    private fun sendToRadar(action: String) {
        Log.i(TAG, "RADAR_REQUEST action=$action")
        startService(Intent(this, LorravikVpnService::class.java).setAction(action))
        window.decorView.postDelayed({ relabel() }, 1_000)
    }

    private fun signIn() {
        val user = findViewById<EditText>(R.id.login_user).text.toString()
        val password = findViewById<EditText>(R.id.login_password).text.toString()
        signingIn = true
        relabel()
        Thread {
            val result = MobileAuth.login(applicationContext, user, password)
            runOnUiThread {
                auth = result
                signingIn = false
                relabel()
            }
        }.start()
    }

    private fun relabel() {
        findViewById<TextView>(R.id.radar_status).text =
            if (LorravikVpnService.isRunning()) AppLang.t("Radar ligado", "Radar running") else AppLang.t("Radar desligado", "Radar stopped")
        findViewById<Button>(R.id.start_button).text = AppLang.t("Iniciar radar", "Start radar")
        findViewById<Button>(R.id.stop_button).text = AppLang.t("Parar radar", "Stop radar")
        findViewById<TextView>(R.id.language_switch).text = AppLang.t("Inglês", "English")
        findViewById<EditText>(R.id.login_user).hint = AppLang.t("Usuário", "Username")
        findViewById<EditText>(R.id.login_password).hint = AppLang.t("Senha", "Password")
        findViewById<Button>(R.id.login_button).text = AppLang.t("Entrar", "Sign in")
        findViewById<TextView>(R.id.login_status).text = authText()
        for (bar in bars) findViewById<TextView>(bar.label).text = AppLang.t(bar.pt, bar.en)
    }

    private fun authText(): String {
        if (signingIn) return AppLang.t("Entrando...", "Signing in...")
        val result = auth ?: return AppLang.t("Sem licença", "No license")
        val message = AppLang.serverMessage(result.message)
        val expiry = result.expires?.let { LicenseTime.parseExpiration(it) } ?: return message
        val left = LicenseTime.duration(expiry - System.currentTimeMillis(), AppLang.en)
        return "$message ${AppLang.t("Tempo restante:", "Time left:")} $left"
    }

    companion object {
        private const val TAG = "LorravikMain"
        private const val VPN_REQUEST = 1
    }
}
