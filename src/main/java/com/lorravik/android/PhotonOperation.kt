/*
 * Carries an operation code, its parameter map and an optional return code.
 */
package com.lorravik.android

data class PhotonOperation(val operationCode: Int, val parameters: Map<Int, Any?>, val returnCode: Int? = null)
