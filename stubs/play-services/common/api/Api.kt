// Stands in for Google Play services' com.google.android.gms.common.api.Scope and ApiException
// (play-services-base). Only the members that the app calls.
package com.google.android.gms.common.api

/** An OAuth scope, named by its URL. */
data class Scope(val scopeUri: String) {
    override fun toString(): String = scopeUri
}

/** A failed Google API call; the message reads "<statusCode>: <statusMessage>" as the real one does. */
class ApiException(val statusCode: Int, statusMessage: String) : Exception("$statusCode: $statusMessage")
