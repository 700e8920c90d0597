package com.lorravik.android

import java.text.Normalizer

/**
 * Runtime language for the app UI.
 */
object AppLang {
    @Volatile
    var en: Boolean = false

    fun t(pt: String, enText: String): String = if (en) enText else pt

    fun serverMessage(message: String): String {
        if (!en) return message
        val normalized = Normalizer.normalize(message, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()

        return when {
            "produto" in normalized && "licenca" in normalized ->
                "This license is not for Mobile. Use a Mobile account."
            "expir" in normalized ->
                "Your license has expired. Renew it through official support."
            "hwid" in normalized ->
                "This license is linked to another device. Contact support."
            "senha incorreta" in normalized -> "Incorrect password."
            "usuario nao encontrado" in normalized -> "Account not found."
            "inativo" in normalized || "banido" in normalized ->
                "This account is inactive or blocked. Contact support."
            "credenciais incompletas" in normalized ->
                "Enter username and password."
            "sessao invalida" in normalized ->
                "Session expired. Sign in again."
            "dados invalidos" in normalized -> "Invalid login information."
            "autenticacao bem-sucedida" in normalized ->
                "Signed in successfully."
            message == "OK" -> "OK"
            else -> "Could not sign in. Check your account or contact support."
        }
    }
}
