package com.lorravik.android

import android.util.Log

/**
 * Packet entry point for captured UDP traffic.
 *
 * Handles UDP filtering, Photon decoding, event dispatch, request state and
 * deduplication of repeated map transition responses.
 */
class AlbionPacketIngress(
    private val tracker: PlayerTracker,
) {
    private var acceptedPackets = 0L
    private var acceptedBytes = 0L
    private var decodedPackets = 0L
    private val transitionInstances = mutableMapOf<Int, String>()
    private val resources = ResourceTracker()
    private val mobs = MobTracker()
    private val dungeons = DungeonTracker()
    private val mapState = MapState()
    private val dispatcher =
        AlbionEventDispatcher(tracker, resources, mobs, dungeons)
    private val decoder =
        PhotonProtocol18Decoder(
            onEvent = { event ->
                Log.i(TAG, "PHOTON_EVENT wire=${event.wireCode} code=${event.eventCode} params=${event.parameters.size}")
                dispatcher.dispatch(event)

                when (event.eventCode) {
                    AlbionProtocolDefinitions.Event.JOIN_FINISHED -> {
                        mapState.onJoinFinished()
                    }
                    AlbionProtocolDefinitions.Event.MISTS_PLAYER_JOINED_INFO -> {
                        mapState.onMistsJoined(
                            event.parameters[2] as? String,
                            event.parameters[3] as? Boolean ?: false,
                        )
                    }
                    AlbionProtocolDefinitions.Event.NEW_MISTS_IMMEDIATE_RETURN_EXIT -> {
                        if ((event.parameters[2] as? String)?.startsWith("@MISTS@", ignoreCase = true) == true) {
                            mapState.onMistsJoined(
                                event.parameters[2] as? String,
                                event.parameters[3] as? Boolean ?: false,
                            )
                        }
                    }
                }
            },
            onRequest = { operation ->
                handleRequest(operation)
            },
            onResponse = { operation ->
                handleResponse(operation)
            },
        )

    val radarState = RadarState(
        tracker,
        resources,
        mobs,
        dungeons,
    )

    @Synchronized
    fun acceptUdpPayload(
        sourcePort: Int,
        destinationPort: Int,
        payload: ByteArray,
    ) {
        val isAlbionPort =
            sourcePort.isAlbionPort() || destinationPort.isAlbionPort()
        if (!isAlbionPort || !PhotonPacketGuard.accepts(payload)) {
            return
        }

        acceptedPackets++
        acceptedBytes += payload.size

        Log.d(
            TAG,
            "ALBION_UDP packet=$acceptedPackets " +
                "bytesTotal=$acceptedBytes " +
                "src=$sourcePort " +
                "dst=$destinationPort " +
                "size=${payload.size}",
        )

        if (payload.size >= 3 && payload[2].toInt() == 1) {
            Log.d(TAG, "ALBION_UDP_SKIPPED encryptedFlag=1")
            return
        }

        val serverIsSource = sourcePort.isAlbionPort()
        val decoded = decoder.receive(
            payload,
            if (serverIsSource) 1 else 2,
        )

        if (decoded) {
            decodedPackets++
        }
    }

    fun currentMapId(): String? = mapState.currentMapId

    private fun handleRequest(operation: PhotonOperation) {
        val operationCode =
            (operation.parameters[253] as? Number)?.toInt()
                ?: operation.operationCode

        // 2 = join, 35 = change cluster
        if (
            operationCode == 2 ||
            operationCode == 35
        ) {
            transitionInstances.clear()
            return
        }

        // 21 / 22 = local movement requests
        if (
            operationCode == 21 ||
            operationCode == 22
        ) {
            val position = findLocalMovePosition(operation.parameters)
            if (position != null) {
                tracker.updateLocal(
                    x = position[0],
                    y = position[1],
                )
                Log.i(
                    TAG,
                    "PHOTON_LOCAL_MOVE code=$operationCode " +
                        "x=${position[0]} " +
                        "y=${position[1]}",
                )
            }
        }
    }

    private fun handleResponse(operation: PhotonOperation) {
        val operationCode =
            (operation.parameters[253] as? Number)?.toInt()
                ?: operation.operationCode
        when (operationCode) {
            2,
            35 -> {
                val keyParameter =
                    if (operationCode == 2) 1 else 0
                val instance = operation.parameters[keyParameter] as? String
                if (instance != null && INSTANCE_PATTERN.containsMatchIn(instance)) {
                    val partition =
                        if (operationCode == 2) {
                            (operation.parameters[0] as? Number)?.toInt()
                        } else {
                            0
                        }
                    val value = "$instance|$partition"

                    // An identical Join/ChangeCluster response is not a new map.
                    if (transitionInstances[operationCode] == value) {
                        return
                    }
                    transitionInstances[operationCode] = value
                }

                tracker.clearOthers()
                resources.clear()
                mobs.clear()
                dungeons.clear()

                if (
                    operationCode ==
                    2
                ) {
                    val position =
                        position(operation.parameters[9])
                    tracker.updateLocal(
                        id = (operation.parameters[0] as? Number)?.toInt(),
                        name =
                            operation.parameters[2] as? String,
                        faction =
                            (operation.parameters[49] as? Number)?.toInt(),
                        x = position?.get(0),
                        y = position?.get(1),
                        hpMax =
                            (operation.parameters[11] as? Number)?.toFloat(),
                        hpCurrent =
                            (operation.parameters[12] as? Number)?.toFloat(),
                    )
                }

                val destination =
                    if (
                        operationCode ==
                        35
                    ) {
                        mapState.onChangeCluster(
                            operation.parameters[0],
                        )
                    } else {
                        mapState.onJoiningMap(
                            operation.parameters.values,
                        )
                    } ?: (mapState.currentMapId ?: "?")

                Log.i(
                    TAG,
                    "MAP_RESPONSE code=$operationCode map=$destination stateCleared=true",
                )
            }
        }
    }

    private fun findLocalMovePosition(
        parameters: Map<Int, Any?>,
    ): FloatArray? {
        position(parameters[1])?.let {
            return it
        }
        position(parameters[3])?.let {
            return it
        }

        for (key in intArrayOf(
            1,
            3,
            4,
            9,
            10,
            14,
            15,
            16,
            17,
            18,
            19,
            20,
            21,
            24,
            25,
            26,
            35,
            36,
            37,
            42,
            43,
            44,
        )) {
            position(parameters[key])?.let {
                return it
            }
        }

        val x = (parameters[4] as? Number)?.toFloat()
        val y = (parameters[5] as? Number)?.toFloat()
        return if (
            x != null &&
            y != null &&
            x.isFinite() &&
            y.isFinite()
        ) {
            floatArrayOf(x, y)
        } else {
            null
        }
    }

    private fun position(value: Any?): FloatArray? {
        when (value) {
            is FloatArray -> {
                if (value.size >= 2) {
                    return floatArrayOf(value[0], value[1])
                }
            }

            is DoubleArray -> {
                if (value.size >= 2) {
                    return floatArrayOf(
                        value[0].toFloat(),
                        value[1].toFloat(),
                    )
                }
            }

            is Array<*> -> {
                if (
                    value.size >= 2 &&
                    value[0] is Number &&
                    value[1] is Number
                ) {
                    return floatArrayOf(
                        (value[0] as Number).toFloat(),
                        (value[1] as Number).toFloat(),
                    )
                }
            }

            is List<*> -> {
                if (
                    value.size >= 2 &&
                    value[0] is Number &&
                    value[1] is Number
                ) {
                    return floatArrayOf(
                        (value[0] as Number).toFloat(),
                        (value[1] as Number).toFloat(),
                    )
                }
            }
        }

        return null
    }

    private fun isLikelyMapId(value: String): Boolean {
        val upper = value.uppercase()
        return upper.contains(Regex("^\\d+")) ||
            upper.contains("DNG") ||
            upper.contains("TNL") ||
            upper.contains("PSG") ||
            upper.contains("HIDEOUT") ||
            upper.contains("ISLAND") ||
            upper.contains("ARENA") ||
            upper.contains("CORRUPT") ||
            upper.contains("OPENPVP") ||
            upper.contains("ROAD") ||
            upper.contains("AVALON") ||
            upper.contains("MIST") ||
            upper.contains("ABBEY")
    }

    private fun Int.isAlbionPort(): Boolean =
        this == 5055 || this == 5056 || this == 5057

    companion object {
        private const val TAG = "LorravikParser"
        private const val MIN_PACKET_SIZE = 6
        private val INSTANCE_PATTERN = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
                "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
        )
    }
}
