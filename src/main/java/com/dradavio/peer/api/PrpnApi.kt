/*
 * Declares Retrofit suspend endpoints for device registration and usage statistics.
 */
package com.dradavio.peer.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each call sends the authorization argument unchanged as the Authorization header, so the caller
 * must pass the full header value.
 */
interface PrpnApi {
    @POST("devices/register")
    suspend fun register(
        @Header("Authorization") authorization: String,
        @Body body: RegisterRequest,
    ): RegisterResponse

    /**
     * from and to are sent as plain query strings; the caller sets their format.
     */
    @GET("stats/summary")
    suspend fun userSummary(
        @Header("Authorization") authorization: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): UserSummaryResponse

    /**
     * deviceId fills the {device_id} path segment.
     */
    @GET("stats/devices/{device_id}")
    suspend fun deviceStats(
        @Header("Authorization") authorization: String,
        @Path("device_id") deviceId: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): DeviceStatsResponse
}
