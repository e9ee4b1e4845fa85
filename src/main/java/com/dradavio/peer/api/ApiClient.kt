/*
 * Wraps a Retrofit client for the server's v1 API. Each call sends a Bearer token header, and HTTP
 * failures go through mapHttp, which turns them into plain exceptions. Moshi's reflective Kotlin
 * adapter parses the responses and is reused for error bodies.
 */
package com.dradavio.peer.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiClient {
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val api: PrpnApi = Retrofit.Builder()
        .baseUrl((System.getProperty("peer.server", "http://203.0.113.10:444") + "/api/v1").trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(PrpnApi::class.java)

    suspend fun register(token: String, deviceId: String): RegisterResponse =
        try {
            api.register("Bearer $token", RegisterRequest(deviceId))
        } catch (e: HttpException) {
            throw mapHttp(e)
        }

    suspend fun todayStats(token: String, deviceId: String, day: String): DayStats {
        val res = try {
            api.deviceStats("Bearer $token", deviceId, day, day)
        } catch (e: HttpException) {
            throw mapHttp(e)
        }
        // Uses the entry whose day matches; if there is none, it builds one from the totals, so
        // totals of up 10 and down 20 give DayStats(day, 10, 20).
        return res.days.firstOrNull { it.day == day }
            ?: DayStats(day = day, bytesUp = res.totals.bytesUp, bytesDown = res.totals.bytesDown)
    }

    /** Download bytes for [day] from the user summary, falling back to the summary totals. */
    suspend fun todayUserDown(token: String, day: String): Long {
        val res = try {
            api.userSummary("Bearer $token", day, day)
        } catch (e: HttpException) {
            throw mapHttp(e)
        }
        return res.days.firstOrNull { it.day == day }?.bytesDown
            ?: res.totals.bytesDown
    }

    private fun mapHttp(e: HttpException): Exception {
        val raw = e.response()?.errorBody()?.string().orEmpty()
        val parsed = runCatching {
            moshi.adapter(ApiErrorBody::class.java).fromJson(raw)
        }.getOrNull()
        return when {
            // A parsed UNAUTHORIZED code or a 401 status becomes IllegalArgumentException. If the
            // body fails to parse, parsed is null, so other errors fall back to text such as "API
            // error HTTP 500".
            parsed?.code == "UNAUTHORIZED" || e.code() == 401 ->
                IllegalArgumentException("Invalid token")
            else -> IllegalStateException(parsed?.message ?: "API error HTTP ${e.code()}")
        }
    }
}
