/*
 * Wraps the cabinet authentication and account endpoints in suspend calls that build request
 * bodies, attach bearer tokens and return parsed responses. Every call goes through one Retrofit
 * interface backed by a shared OkHttp client and Moshi instance. Any HTTP error response is
 * rethrown through mapHttp, so callers get IllegalArgumentException or IllegalStateException with
 * a readable message instead of HttpException. Emails and codes are trimmed before sending, while
 * passwords are sent exactly as typed.
 */
package com.dradavio.peer.api

import com.dradavio.peer.PeerApp
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

class CabinetAuthClient {
    /**
     * Shared by the Retrofit converter and mapHttp, so error envelopes are parsed with the same
     * adapters as normal responses.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val api: CabinetAuthApi = Retrofit.Builder()
        .baseUrl((System.getProperty("peer.server", "http://203.0.113.10:444") + "/cabinet/v1").trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(CabinetAuthApi::class.java)

    suspend fun registerStart(email: String, password: String) {
        try {
            api.registerStart(AuthEmailPassword(email = email.trim(), password = password))
        } catch (e: HttpException) {
            throw mapHttp(e)
        }
    }

    suspend fun registerVerify(email: String, code: String, deviceId: String): AuthTokenResponse {
        return try {
            api.registerVerify(
                AuthVerifyRequest(
                    email = email.trim(),
                    code = code.trim(),
                    deviceId = deviceId,
                    lang = PeerApp.instance.settings.appLanguage,
                ),
            )
        } catch (e: HttpException) {
            throw mapHttp(e)
        }
    }

    suspend fun resendOtp(email: String) {
        try {
            api.resendOtp(AuthResendRequest(email = email.trim()))
        } catch (e: HttpException) {
            throw mapHttp(e)
        }
    }

    suspend fun login(email: String, password: String, deviceId: String): AuthTokenResponse {
        return try {
            api.login(
                AuthLoginRequest(
                    email = email.trim(),
                    password = password,
                    deviceId = deviceId,
                    lang = PeerApp.instance.settings.appLanguage,
                ),
            )
        } catch (e: HttpException) {
            throw mapHttp(e)
        }
    }

    suspend fun earningsSummary(token: String): EarningsSummaryResponse =
        try {
            // The bearer scheme is added here, so callers pass the bare token.
            api.earningsSummary("Bearer $token")
        } catch (e: HttpException) {
            throw mapHttp(e)
        }

    suspend fun getUiLang(token: String): String =
        try {
            api.getUiLang("Bearer $token").lang
        } catch (e: HttpException) {
            throw mapHttp(e)
        }

    suspend fun putUiLang(token: String, lang: String): String =
        try {
            api.putUiLang("Bearer $token", UiLangBody(lang)).lang
        } catch (e: HttpException) {
            throw mapHttp(e)
        }

    // Turns the server's error envelope (or the bare HTTP status) into a user-facing exception.
    private fun mapHttp(e: HttpException): Exception {
        // A missing body becomes an empty string, which Moshi cannot parse; runCatching turns
        // that, or malformed JSON, into a null envelope so only the HTTP status decides.
        val raw = e.response()?.errorBody()?.string().orEmpty()
        val envelope = runCatching {
            moshi.adapter(CabinetErrorEnvelope::class.java).fromJson(raw)
        }.getOrNull()
        val err = envelope?.error
        val code = err?.code
        val msg = err?.message
        // Server codes are checked before status fallbacks, so a 429 carrying EMAIL_TAKEN still
        // gets the email message, while a 401 with no body yields Invalid email or password. Rate
        // limits and unknown errors become IllegalStateException, credential problems
        // IllegalArgumentException.
        return when {
            code == "OTP_INVALID" -> IllegalArgumentException(msg ?: "Invalid or expired code")
            code == "EMAIL_TAKEN" -> IllegalArgumentException(msg ?: "Email already registered")
            code == "RATE_LIMITED" || e.code() == 429 ->
                IllegalStateException(msg ?: "Too many attempts, try later")
            code == "FORBIDDEN" || e.code() == 403 ->
                IllegalArgumentException(msg ?: "Email not verified")
            code == "UNAUTHORIZED" || e.code() == 401 ->
                IllegalArgumentException(msg ?: "Invalid email or password")
            else -> IllegalStateException(msg ?: "Auth error HTTP ${e.code()}")
        }
    }
}
