/*
 * Retrofit interface for the store server. Every call returns the raw Response<ResponseBody>, so
 * an HTTP error status arrives as a response rather than an exception, and the caller parses the
 * body. It extends IDyApiService with form-encoded POSTs for user creation, top items and reports.
 * It also adds GET lists that take a page query and filter by category, tag, colour, creator or
 * search term.
 */
package com.welrovan.smart.android.beta.dytheme.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * ApiService's interface: IDyApiService plus a paged form of the by-type lists, creator and search lists,
 * a report with notes, a user creation with one more field and the top items of every type at once.
 */
interface IApiService : IDyApiService {

    /**
     * All fields are strings sent as given, except app_version, which is an integer.
     */
    @FormUrlEncoded
    @POST("create")
    suspend fun createUser(
        @Field("key") keyBase64: String,
        @Field("token") fcmTokenBase64: String,
        @Field("install_id") idBase64: String,
        @Field("region") countryCodeBase64: String,
        @Field("app_type") appTypeBase64: String,
        @Field("app_version") appVersion: Int,
        @Field("l1") latitudeBase64: String,
        @Field("l2") longitudeBase64: String,
        @Field("l3") cityBase64: String,
        @Field("l4") stateBase64: String,
    ): Response<ResponseBody>

    /** Without an item type the server answers {themes: {theme, lastUpdateData}, wallpapers: {wallpaper, lastUpdateData}}. */
    @FormUrlEncoded
    @POST("getTopItems")
    suspend fun getTopItems(@Field("l3") cityBase64: String, @Field("l5") countryCodeBase64: String): Response<ResponseBody>

    /**
     * The id goes out as text, and the title parameter fills the reason field.
     */
    @FormUrlEncoded
    @POST("flag/report")
    suspend fun report(
        @Field("itemId") id: String,
        @Field("itemType") type: String,
        @Field("reason") title: String,
        @Field("additionalNotes") notes: String
    ): Response<ResponseBody>

    // The paged forms answer {totalPages, themes|wallpapers}.
    @GET("themes/by-category/{categoryId}")
    suspend fun getThemesByCategoryId(@Path("categoryId") categoryId: Int, @Query("page") page: Int): Response<ResponseBody>

    /**
     * The tag id is placed in the path and the page goes in the query.
     */
    @GET("themes/by-tag/{tagId}")
    suspend fun getThemesByTagId(@Path("tagId") tagId: Int, @Query("page") page: Int): Response<ResponseBody>

    /**
     * The colour id is placed in the path and the page goes in the query.
     */
    @GET("themes/by-color/{colorId}")
    suspend fun getThemesByColorId(@Path("colorId") colorId: Int, @Query("page") page: Int): Response<ResponseBody>

    /**
     * Same as the theme category list, but it returns wallpapers.
     */
    @GET("wallpapers/by-category/{categoryId}")
    suspend fun getWallpapersByCategoryId(@Path("categoryId") categoryId: Int, @Query("page") page: Int): Response<ResponseBody>

    /**
     * Same as the theme tag list, but it returns wallpapers.
     */
    @GET("wallpapers/by-tag/{tagId}")
    suspend fun getWallpapersByTagId(@Path("tagId") tagId: Int, @Query("page") page: Int): Response<ResponseBody>

    /**
     * Same as the theme colour list, but it returns wallpapers.
     */
    @GET("wallpapers/by-color/{colorId}")
    suspend fun getWallpapersByColorId(@Path("colorId") colorId: Int, @Query("page") page: Int): Response<ResponseBody>

    /**
     * The creator string is URL-encoded into the path segment.
     */
    @GET("themes/by-creator/{creator}")
    suspend fun getThemesByCreator(@Path("creator") author: String, @Query("page") page: Int): Response<ResponseBody>

    /**
     * Same as the theme creator list, but it returns wallpapers.
     */
    @GET("wallpapers/by-creator/{creator}")
    suspend fun getWallpapersByCreator(@Path("creator") author: String, @Query("page") page: Int): Response<ResponseBody>

    /**
     * The term is sent as a URL-encoded query parameter.
     */
    @GET("themes/search")
    suspend fun searchTheme(@Query("term") term: String, @Query("page") page: Int): Response<ResponseBody>

    /**
     * Same as the theme search, but it returns wallpapers.
     */
    @GET("wallpapers/search")
    suspend fun searchWallpaper(@Query("term") term: String, @Query("page") page: Int): Response<ResponseBody>
}
