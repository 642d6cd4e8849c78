// Stands in for Google Play services' authorization API, com.google.android.gms.auth.api.identity
// (play-services-auth): Identity, AuthorizationClient, AuthorizationRequest, AuthorizationResult and
// RevokeAccessRequest. No sign-in service is rebuilt: authorize() grants the requested scopes at once, without
// a consent screen, and hands back an access token that names them, "stand-in-oauth:" followed by the scope
// URLs joined by spaces. The Gmail and YouTube stand-ins (stubs/hosts) accept a token only when it carries the
// scope that they need.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.util.concurrent.CopyOnWriteArrayList

object Identity {
    @JvmStatic
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient()
}

class AuthorizationClient internal constructor() {

    /** Succeeds at once with a token for the requested scopes. */
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        return Task.succeeded(AuthorizationResult(null, tokenFor(request.requestedScopes.map { it.scopeUri })))
    }

    /**
     * Reads the result of a consent screen: a token for the space-separated scopes in the [EXTRA_SCOPES] extra.
     * Without it the user is taken to have cancelled (status 16), as the real client reports.
     */
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        val scopes = data?.getStringExtra(EXTRA_SCOPES) ?: throw ApiException(CANCELED, "Canceled by user.")
        return AuthorizationResult(null, tokenFor(scopes.split(" ")))
    }

    fun revokeAccess(request: RevokeAccessRequest): Task<Void?> {
        revoked += request
        return Task.succeeded(null)
    }

    companion object {
        const val TOKEN_PREFIX = "stand-in-oauth:"
        const val EXTRA_SCOPES = "stand-in-oauth-scopes"
        const val CANCELED = 16

        /** Every revokeAccess() request, oldest first. */
        val revoked: MutableList<RevokeAccessRequest> = CopyOnWriteArrayList()

        fun tokenFor(scopes: List<String>): String = TOKEN_PREFIX + scopes.joinToString(" ")
    }
}

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {

    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()

        fun setRequestedScopes(requestedScopes: List<Scope>): Builder = apply { scopes = requestedScopes.toList() }

        fun build(): AuthorizationRequest = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

/** [pendingIntent] is the consent screen, never needed here; [accessToken] the granted token. */
class AuthorizationResult internal constructor(val pendingIntent: PendingIntent?, val accessToken: String?) {
    fun hasResolution(): Boolean = pendingIntent != null
}

class RevokeAccessRequest private constructor(val account: Account, val scopes: List<Scope>) {

    class Builder internal constructor() {
        private var account: Account? = null
        private var scopes: List<Scope> = emptyList()

        fun setAccount(account: Account): Builder = apply { this.account = account }

        fun setScopes(scopes: List<Scope>): Builder = apply { this.scopes = scopes.toList() }

        fun build(): RevokeAccessRequest =
            RevokeAccessRequest(requireNotNull(account) { "An account is required" }, scopes)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
