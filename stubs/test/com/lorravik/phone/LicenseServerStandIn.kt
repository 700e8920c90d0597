// Stands in for the Lorravik licence server, which can't be had: an HTTP server on this machine that
// takes MobileAuth's JSON posts and always refuses, with the message that fits the request.
package com.lorravik.phone

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URI

class LicenseServerStandIn(url: String) {
    private val address = URI(url).let { InetSocketAddress(it.host, it.port) }
    private var server: HttpServer? = null

    fun start() {
        server = HttpServer.create(address, 0).apply {
            createContext("/") { exchange ->
                val request = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
                val message = when {
                    request.optString("action") == "heartbeat" -> "Sessao invalida"
                    request.optString("username").isEmpty() || request.optString("password").isEmpty() -> "Credenciais incompletas"
                    else -> "Usuario nao encontrado"
                }
                val body = JSONObject().put("success", false).put("message", message).toString().toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
