/*
 * Declares the Retrofit HTTP calls for themes, wallpapers and icon packs: full master lists,
 * changes since a time, per-item details, file downloads, likes, lists filtered by category, tag
 * or color, top items, reports, and creating or updating the user record. Every call is a suspend
 * function returning the raw Response<ResponseBody>, so callers check the status and parse the
 * body themselves. Retrofit generates the implementation, and the base URL comes from whichever
 * Retrofit instance builds it.
 */
package com.welrovan.smart.android.beta.dytheme.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IDyApiService {

    /**
     * The no-cache header makes an HTTP cache, such as OkHttp's, revalidate with the server
     * instead of answering from a stored copy.
     */
    @Headers("Cache-control: no-cache")
    @GET("getAllThemeData")
    suspend fun getThemesMaster(): Response<ResponseBody>

    /**
     * Unlike the theme and icon master calls, this one sends no no-cache header, so a configured
     * cache may answer it.
     */
    @GET("getAllWallpaperData")
    suspend fun getWallpaperMaster(): Response<ResponseBody>

    @GET("getAllIconData")
    @Headers("Cache-control: no-cache")
    suspend fun getIconPackMaster(): Response<ResponseBody>

    /**
     * The AfterTime calls send a RequestBody the caller builds, unchanged, so the caller sets the
     * content type and format.
     */
    @Headers("Cache-control: no-cache")
    @POST("getAllThemeDataAfterTime")
    suspend fun getThemesMasterUpdated(@Body requestBody: RequestBody): Response<ResponseBody>

    @Headers("Cache-control: no-cache")
    @POST("getAllWallpaperDataAfterTime")
    suspend fun getWallpaperMasterUpdated(@Body requestBody: RequestBody): Response<ResponseBody>


    /**
     * The page is sent as the query parameter, for example icons?page=2.
     */
    @GET("icons")
    suspend fun getIconPacks(@Query("page") page: Int): Response<ResponseBody>

    @FormUrlEncoded
    @POST("create")
    suspend fun createUser(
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

    /**
     * Sends only app_version, as a single form field.
     */
    @FormUrlEncoded
    @POST("updateUserAppVersion")
    suspend fun updateAppVersion(@Field("app_version") version: Int): Response<ResponseBody>

    /**
     * updateUserInfo, updateUser and updateToken all post to the same updateUser endpoint with
     * different sets of fields. Here the country code goes under l5, not under region as in
     * createUser.
     */
    @FormUrlEncoded
    @POST("updateUser")
    suspend fun updateUserInfo(
        @Field("app_version") version: Int,
        @Field("token") tokenBase64: String,
        @Field("l1") latitudeBase64: String,
        @Field("l2") longitudeBase64: String,
        @Field("l3") cityBase64: String,
        @Field("l4") stateBase64: String,
        @Field("l5") countryCodeBase64: String
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("updateUser")
    suspend fun updateUser(@Field("app_version") version: Int,
                           @Field("token") tokenBase64: String): Response<ResponseBody>

    /**
     * Kotlin callers get a deprecation warning. The call sends only the token field to updateUser.
     */
    @Deprecated("merged with updateUser")
    @FormUrlEncoded
    @POST("updateUser")
    suspend fun updateToken(@Field("token") tokenBase64: String): Response<ResponseBody>

    /**
     * getTopItems and getTopItemsWithTime send the same three fields and differ only in the
     * endpoint.
     */
    @FormUrlEncoded
    @POST("getTopItems")
    suspend fun getTopItems(
        @Field("itemType") itemType: String,
        @Field("l3") cityBase64: String,
        @Field("l5") countryCodeBase64: String
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("getTopItemsWithTime")
    suspend fun getTopItemsWithTime(
        @Field("itemType") itemType: String,
        @Field("l3") cityBase64: String,
        @Field("l5") countryCodeBase64: String
    ): Response<ResponseBody>

    /**
     * The title argument is sent as the reason field.
     */
    @FormUrlEncoded
    @POST("flag/report")
    suspend fun report(
        @Field("itemId") id: String,
        @Field("itemType") type: String,
        @Field("reason") title: String
    ): Response<ResponseBody>

    /**
     * The download calls take an Int id, while getTheme and its siblings take a String. Both are
     * put into the URL path segment, which Retrofit URL-encodes.
     */
    @GET("theme/{Id}/file")
    suspend fun downloadTheme(@Path("Id") themeId: Int): Response<ResponseBody>

    @GET("wallpaper/{Id}/file")
    suspend fun downloadWallpaper(@Path("Id") wallId: Int): Response<ResponseBody>

    @GET("icon/{Id}/file")
    suspend fun downloadIconPack(@Path("Id") iconId: Int): Response<ResponseBody>

    @GET("theme/{Id}")
    @Headers("Cache-control: no-cache")
    suspend fun getTheme(@Path("Id") themeId: String): Response<ResponseBody>

    @GET("wallpaper/{Id}")
    @Headers("Cache-control: no-cache")
    suspend fun getWallpaper(@Path("Id") wallId: String): Response<ResponseBody>

    @GET("icon/{Id}")
    @Headers("Cache-control: no-cache")
    suspend fun getIconPack(@Path("Id") iconId: String): Response<ResponseBody>

    @GET("themes/by-category/{categoryId}")
    suspend fun getThemesByCategoryId(@Path("categoryId") categoryId: Int): Response<ResponseBody>

    @GET("wallpapers/by-category/{categoryId}")
    suspend fun getWallpapersByCategoryId(@Path("categoryId") categoryId: Int): Response<ResponseBody>

    @GET("icons/by-category/{categoryId}")
    suspend fun getIconPacksByCategoryId(@Path("categoryId") categoryId: Int): Response<ResponseBody>

    @GET("themes/by-tag/{tagId}")
    suspend fun getThemesByTagId(@Path("tagId") tagId: Int): Response<ResponseBody>

    @GET("wallpapers/by-tag/{tagId}")
    suspend fun getWallpapersByTagId(@Path("tagId") tagId: Int): Response<ResponseBody>

    @GET("icons/by-tag/{tagId}")
    suspend fun getIconPacksByTagId(@Path("tagId") categoryId: Int): Response<ResponseBody>

    @GET("themes/by-color/{colorId}")
    suspend fun getThemesByColorId(@Path("colorId") tagId: Int): Response<ResponseBody>

    @GET("wallpapers/by-color/{colorId}")
    suspend fun getWallpapersByColorId(@Path("colorId") colorId: Int): Response<ResponseBody>

    @GET("icons/by-color/{colorId}")
    suspend fun getIconPacksByColorId(@Path("colorId") colorId: Int): Response<ResponseBody>

    /**
     * A PATCH with no body: the id in the path is all the server receives.
     */
    @PATCH("theme/{Id}/like")
    suspend fun likeTheme(@Path("Id") themeId: Int): Response<ResponseBody>

    @PATCH("wallpaper/{Id}/like")
    suspend fun likeWallpaper(@Path("Id") wallId: Int): Response<ResponseBody>

    @PATCH("icon/{Id}/like")
    suspend fun likeIconPack(@Path("Id") iconId: Int): Response<ResponseBody>

    /**
     * The time string is passed through unchanged as lastThemeUpdate. The wallpaper variant uses
     * lastWallpaperUpdate.
     */
    @GET("themesaftertime")
    suspend fun getRecentThemes(
        @Query("page") page: Int,
        @Query("lastThemeUpdate") time: String
    ): Response<ResponseBody>

    @GET("wallpapersaftertime")
    suspend fun getRecentWallpapers(
        @Query("page") page: Int,
        @Query("lastWallpaperUpdate") time: String
    ): Response<ResponseBody>
}
