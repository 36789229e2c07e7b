/*
 * Declares the game server's HTTP endpoints as Retrofit suspend calls, and each answer is parsed
 * by Gson into a BaseResult wrapper.
 */
package com.lanvilia.alone.repository

import com.lanvilia.alone.bean.PlaceOrder
import com.sixrpg.opalyer.antiaddictionkit.bean.BaseResult
import com.sixrpg.opalyer.antiaddictionkit.bean.LoginResult
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/** The game server's calls; its base URL is the setting `server.url`. */
interface GameApi {
    @GET("apiuser/v1/user/login")
    suspend fun login(@Query("sessionId") sessionId: String, @Query("uid") uid: String): BaseResult<LoginResult>

    @GET("apiuser/v1/order/placeOrder")
    suspend fun placeOrder(
        @Query("token") token: String?,
        @Query("goodsId") goodsId: Int,
        @Query("payType") payType: Int,
        @Query("sdkUserId") sdkUserId: String?
    ): BaseResult<PlaceOrder>

    @GET("apiuser/v1/order/checkOrder")
    suspend fun checkOrder(@Query("orderId") orderId: String): BaseResult<String>
}

/**
 * Builds a new Retrofit client on every call. It fails if server.url is unset, and Retrofit
 * rejects a base URL that does not end in a slash.
 */
fun gameApi(): GameApi = Retrofit.Builder()
    .baseUrl(System.getProperty("server.url"))
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(GameApi::class.java)
