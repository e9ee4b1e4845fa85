/*
 * Declares Retrofit suspend calls for account auth: registration starts, then is verified with a
 * code; login returns the same token response; OTPs can be resent. The earnings and UI-language
 * calls instead take an Authorization header on each call.
 */
package com.dradavio.peer.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface CabinetAuthApi {
    @POST("auth/app-register-start")
    suspend fun registerStart(@Body body: AuthEmailPassword): AuthOkResponse

    @POST("auth/app-register-verify")
    suspend fun registerVerify(@Body body: AuthVerifyRequest): AuthTokenResponse

    @POST("auth/app-login")
    suspend fun login(@Body body: AuthLoginRequest): AuthTokenResponse

    @POST("auth/resend-otp")
    suspend fun resendOtp(@Body body: AuthResendRequest): AuthOkResponse

    /**
     * The header value is sent exactly as given, so any scheme prefix must already be in the
     * string.
     */
    @GET("peer/earnings/summary")
    suspend fun earningsSummary(
        @Header("Authorization") authorization: String,
    ): EarningsSummaryResponse

    @GET("peer/ui-lang")
    suspend fun getUiLang(
        @Header("Authorization") authorization: String,
    ): UiLangResponse

    @PUT("peer/ui-lang")
    suspend fun putUiLang(
        @Header("Authorization") authorization: String,
        @Body body: UiLangBody,
    ): UiLangResponse
}
