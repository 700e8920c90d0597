package com.lorravik.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import hev.htproxy.TProxyService
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class LorravikVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var ingress: AlbionPacketIngress? = null
    private val telemetryRunning = AtomicBoolean(false)
    private val mirrorRunning = AtomicBoolean(false)
    private val presenceRunning = AtomicBoolean(false)
    private var telemetryThread: Thread? = null
    private var mirrorThread: Thread? = null
    private var presenceThread: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startRadar()
            ACTION_STOP -> stopAll()
            ACTION_STATUS -> logStatus("MANUAL")
        }
        return START_NOT_STICKY
    }

    private fun stopAll() {
        serviceRunning = false
        stopService(Intent(this, RadarOverlayService::class.java))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopPresence()
        stopMirrorConsumer()
        stopTelemetry()
        runCatching { TProxyService.TProxyStopService() }
        runCatching { Socks5Service.stop() }
        runCatching { tun?.close() }
        tun = null
        Log.i(TAG, "VPN_STOPPED")
        stopSelf()
    }

    private fun startRadar() {
        if (tun != null) {
            logStatus("ALREADY_RUNNING")
            return
        }

        runCatching {
            promoteToForeground()
            Log.i(TAG, "VPN_FOREGROUND_STARTED")
            Log.i(TAG, "VPN_BEGIN")

            if (!RadarAssetIndex.isInstalled()) {
                val radarAssetPaths = (assets.list("radar/resources") ?: emptyArray())
                    .map { "radar/resources/$it" }
                RadarAssetIndex.install(radarAssetPaths)
                Log.i(TAG, "RADAR_ASSETS indexed=${radarAssetPaths.size}")
            }

            val socksConfig = File(filesDir, "socks.yml")
            socksConfig.writeText(
                """
                main:
                  workers: 1
                  port: 10808
                  listen-address: '127.0.0.1'
                  udp-port: 0
                  udp-listen-address: '127.0.0.1'
                misc:
                  log-file: stderr
                  log-level: info
                """.trimIndent(),
            )
            if (!Socks5Service.isRunning() && !Socks5Service.start(socksConfig.absolutePath)) {
                error("SOCKS5 local não iniciou")
            }
            Log.i(TAG, "SOCKS running=${Socks5Service.isRunning()}")

            val allowedPackages = mutableListOf(ALBION_PACKAGE)
            val descriptor = Builder()
                .setSession("Lorravik Mobile")
                .setMtu(1500)
                .addAddress("198.18.0.1", 32)
                .addAllowedApplication(ALBION_PACKAGE)
                .addRoute("0.0.0.0", 0)
                .apply {
                    try {
                        addAllowedApplication(ANYDESK_PACKAGE)
                        allowedPackages += ANYDESK_PACKAGE
                    } catch (_: PackageManager.NameNotFoundException) {
                        Log.i(TAG, "TUN_ANYDESK_NOT_INSTALLED")
                    }
                }
                .establish() ?: error("TUN não estabelecido")
            tun = descriptor
            Log.i(TAG, "TUN fd=${descriptor.fd} scope=${allowedPackages.joinToString(",")} route=0.0.0.0/0")

            val tunnelConfig = File(filesDir, "tunnel.yml")
            tunnelConfig.writeText(
                """
                tunnel:
                  name: tun0
                  mtu: 1500
                  multi-queue: false
                  ipv4: 198.18.0.1
                  icmp: 'off'
                socks5:
                  port: 10808
                  address: 127.0.0.1
                  udp: 'udp'
                misc:
                  log-file: stderr
                  log-level: info
                """.trimIndent(),
            )
            val started = TProxyService.TProxyStartService(tunnelConfig.absolutePath, descriptor.fd)
            Thread.sleep(250)
            Log.i(TAG, "TPROXY start=$started running=${TProxyService.TProxyIsRunning()}")
            if (!started || !TProxyService.TProxyIsRunning()) error("tun2socks não iniciou")
            ingress = AlbionPacketIngress(PlayerTracker())
            publishRadarState()
            startService(Intent(this, RadarOverlayService::class.java).setAction(RadarOverlayService.ACTION_SHOW))
            startMirrorConsumer()
            startTelemetry()
            startPresence()
            serviceRunning = true
            logStatus("START")
        }.onFailure {
            Log.e(TAG, "VPN_FAILED", it)
            stopAll()
        }
    }

    private fun promoteToForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            AppLang.t("Radar em execução", "Radar running"),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, LorravikVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radar_notification)
            .setContentTitle("Lorravik Mobile")
            .setContentText(AppLang.t("Radar conectado. Toque para abrir.", "Radar connected. Tap to open."))
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, AppLang.t("Desconectar", "Disconnect"), stop)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startPresence() {
        if (!presenceRunning.compareAndSet(false, true)) return
        presenceThread = Thread {
            while (presenceRunning.get()) {
                val success = MobileAuth.heartbeat(applicationContext)
                Log.i(TAG, "LICENSE_PRESENCE success=$success")
                try {
                    Thread.sleep(5_000)
                } catch (error: InterruptedException) {
                    break
                }
            }
        }.apply {
            isDaemon = true
            name = "Lorravik-License-Presence"
            start()
        }
    }

    private fun stopPresence() {
        presenceRunning.set(false)
        presenceThread?.interrupt()
        presenceThread = null
    }

    private fun publishRadarState() {
        RadarOverlayBridge.setState(ingress?.radarState)
    }

    private fun startMirrorConsumer() {
        if (!mirrorRunning.compareAndSet(false, true)) return
        mirrorThread = Thread {
            var cursor = TProxyService.TProxyGetMirrorSeq()
            var total = 0L
            var dir0 = 0L
            var dir1 = 0L
            var other = 0L
            var lastSummary = System.currentTimeMillis()
            Log.i(TAG, "MIRROR_CONSUMER_STARTED intervalMs=$MIRROR_INTERVAL_MS")

            while (mirrorRunning.get()) {
                try {
                    val currentSeq = TProxyService.TProxyGetMirrorSeq()
                    val safeCursor = maxOf(cursor, currentSeq - MIRROR_RING_SIZE)
                    var processed = 0
                    var seq = safeCursor

                    while (seq < currentSeq) {
                        val packet = TProxyService.TProxyReadMirror(seq) ?: break
                        if (packet.size >= 5) {
                            val direction = packet[0].toInt() and 0xFF
                            val remotePort = (packet[1].toInt() and 0xFF) or ((packet[2].toInt() and 0xFF) shl 8)
                            val payload = packet.copyOfRange(4, packet.size)
                            when (direction) {
                                0 -> {
                                    dir0++
                                    ingress?.acceptUdpPayload(remotePort, 0, payload)
                                }
                                1 -> {
                                    dir1++
                                    ingress?.acceptUdpPayload(0, remotePort, payload)
                                }
                                else -> {
                                    other++
                                    ingress?.acceptUdpPayload(0, remotePort, payload)
                                }
                            }
                            processed++
                        }
                        seq++
                    }
                    total += processed
                    cursor = seq
                    val now = System.currentTimeMillis()
                    if (now - lastSummary >= 5_000) {
                        Log.i(TAG, "MIRROR_SUMMARY total=$total dir0=$dir0 dir1=$dir1 other=$other seq=$currentSeq")
                        lastSummary = now
                    }
                    if (processed > 0 && total % 500 < processed) {
                        Log.d(TAG, "MIRROR total=$total seq=$currentSeq")
                    }
                    Thread.sleep(MIRROR_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    break
                } catch (error: Throwable) {
                    Log.e(TAG, "MIRROR_ERROR", error)
                    try {
                        Thread.sleep(100)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
            Log.i(TAG, "MIRROR_CONSUMER_STOPPED")
        }.apply {
            isDaemon = true
            name = "Lorravik-Mirror"
            start()
        }
    }

    private fun stopMirrorConsumer() {
        mirrorRunning.set(false)
        mirrorThread?.interrupt()
        mirrorThread = null
        ingress = null
        RadarOverlayBridge.setState(null)
    }

    private fun startTelemetry() {
        if (!telemetryRunning.compareAndSet(false, true)) return
        telemetryThread = Thread {
            var previous = LongArray(4)
            var hasBaseline = false
            Log.i(TAG, "TELEMETRY_STARTED intervalMs=$TELEMETRY_INTERVAL_MS")
            while (telemetryRunning.get()) {
                try {
                    val current = TProxyService.TProxyGetStats()
                    
                    // Captura métricas UDP e portas
                    val udpStats = TProxyService.TProxyGetUdpStats()
                    val udpPorts = TProxyService.TProxyGetUdpPorts()
                    val portsStr = udpPorts.asList().chunked(2).filter { it.size == 2 && it[0] > 0 && it[1] > 0 }.joinToString(",") { "${it[0]}:${it[1]}" }
                    
                    val udpOut = udpStats.getOrElse(0) { -1L }
                    val udpIn = udpStats.getOrElse(1) { -1L }
                    val lastOutPort = udpStats.getOrElse(2) { -1L }
                    val lastInPort = udpStats.getOrElse(3) { -1L }
                    
                    Log.i(TAG, "UDP out=$udpOut in=$udpIn lastOutPort=$lastOutPort lastInPort=$lastInPort ports=[$portsStr]")

                    val txPackets = current.getOrElse(0) { 0L }
                    val txBytes = current.getOrElse(1) { 0L }
                    val rxPackets = current.getOrElse(2) { 0L }
                    val rxBytes = current.getOrElse(3) { 0L }
                    val dTxPackets = if (!hasBaseline) 0L else txPackets - previous[0]
                    val dTxBytes = if (!hasBaseline) 0L else txBytes - previous[1]
                    val dRxPackets = if (!hasBaseline) 0L else rxPackets - previous[2]
                    val dRxBytes = if (!hasBaseline) 0L else rxBytes - previous[3]
                    val active = dTxPackets != 0L || dTxBytes != 0L || dRxPackets != 0L || dRxBytes != 0L

                    Log.i(
                        TAG,
                        "TRAFFIC active=$active txPackets=$txPackets txBytes=$txBytes rxPackets=$rxPackets rxBytes=$rxBytes " +
                            "dTxPackets=$dTxPackets dTxBytes=$dTxBytes dRxPackets=$dRxPackets dRxBytes=$dRxBytes",
                    )
                    previous = longArrayOf(txPackets, txBytes, rxPackets, rxBytes)
                    hasBaseline = true
                    Thread.sleep(TELEMETRY_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    break
                } catch (error: Throwable) {
                    Log.e(TAG, "TELEMETRY_ERROR", error)
                    try {
                        Thread.sleep(TELEMETRY_INTERVAL_MS)
                    } catch (_: InterruptedException) {
                        break
                    }
                }
            }
            Log.i(TAG, "TELEMETRY_STOPPED")
        }.apply {
            isDaemon = true
            name = "Lorravik-Telemetry"
            start()
        }
    }

    private fun stopTelemetry() {
        telemetryRunning.set(false)
        telemetryThread?.interrupt()
        telemetryThread = null
    }

    private fun logStatus(reason: String) {
        runCatching {
            val stats = TProxyService.TProxyGetStats()
            Log.i(
                TAG,
                "STATUS reason=$reason socks=${Socks5Service.isRunning()} " +
                    "tunnel=${TProxyService.TProxyIsRunning()} scope=$ALBION_PACKAGE route=IPv4_DEFAULT " +
                    "txPackets=${stats.getOrElse(0) { -1L }} txBytes=${stats.getOrElse(1) { -1L }} " +
                    "rxPackets=${stats.getOrElse(2) { -1L }} rxBytes=${stats.getOrElse(3) { -1L }}",
            )
        }.onFailure {
            Log.e(TAG, "STATUS_FAIL", it)
        }
    }

    override fun onRevoke() {
        stopAll()
        super.onRevoke()
    }

    override fun onDestroy() {
        serviceRunning = false
        stopService(Intent(this, RadarOverlayService::class.java))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopPresence()
        stopMirrorConsumer()
        stopTelemetry()
        runCatching { TProxyService.TProxyStopService() }
        runCatching { Socks5Service.stop() }
        runCatching { tun?.close() }
        tun = null
        Log.i(TAG, "VPN_DESTROYED")
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.lorravik.android.START_TUN"
        const val ACTION_STOP = "com.lorravik.android.STOP_TUN"
        const val ACTION_STATUS = "com.lorravik.android.STATUS"

        const val ALBION_PACKAGE = "com.albiononline"
        const val ANYDESK_PACKAGE = "com.anydesk.anydeskandroid"
        private const val TAG = "LorravikVPN"
        private const val NOTIFICATION_ID = 101
        private const val CHANNEL_ID = "lorravik_radar_connection"
        private const val TELEMETRY_INTERVAL_MS = 5_000L
        private const val MIRROR_INTERVAL_MS = 15L
        private const val MIRROR_RING_SIZE = 512L

        @Volatile
        private var serviceRunning = false

        fun isRunning(): Boolean = serviceRunning
    }
}
