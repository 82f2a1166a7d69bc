package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import org.json.JSONObject

// This file is one part of the ApiService object. It holds the service's
// shared API and database handles and the logic that loads an author's themes,
// retrying after initialisation or a client reset.
// Members used here, declared in other parts:
//   private suspend fun resetClient(context: Context): Boolean
//   suspend fun init(context: Context, mode: Int = 0): InitResult
//   fun logMessage(message: String, flag: Boolean = false)
object ApiService {

    private var apiService: IApiService? = null
    private lateinit var database: DyThemesDatabase

    /**
     * Returns the parsed themes and the total page count. Every failure path returns an empty list
     * with one page.
     */
    suspend fun getThemesByAuthorName(context: Context, author: String, page: Int, retryCount: Int = 0): Pair<List<DyThemeEntity>, Int> {
        if (!isNetworkAvailable(context)) return Pair(listOf(), 1)

        // Initialisation and a 401 client reset each add one, so at most two further attempts
        // follow the first call.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(listOf(), 1)
        }

        if (apiService == null) {
            // Initialise the API service and try again
            if (init(context) == InitResult.SUCCESS) return getThemesByAuthorName(context, author, page, retryCount + 1)
            return Pair(listOf(), 1)
        }

        try {
            var totalPages = 1
            val themes = mutableListOf<DyThemeEntity>()

            val response = apiService!!.getThemesByCreator(author, page)

            when {
                response.code() == 403 -> {
                    // Adding two makes the recursive call stop at the retry cap, so a 403 ends
                    // with the logged message and an empty result instead of another request.
                    return getThemesByAuthorName(context, author, page, retryCount + 2)
                }

                response.isSuccessful -> {
                    val json = response.body()?.string() ?: "[]"
                    val jsonObject = JSONObject(json)
                    // A missing totalPages counts as a single page.
                    totalPages = jsonObject.optInt("totalPages", 1)
                    val themeRes1 = jsonObject.getJSONArray("themes")
                    for (i in 0 until themeRes1.length()) {
                        // Entries that are not JSON objects are skipped, not treated as errors.
                        val curObj = themeRes1.optJSONObject(i) ?: continue
                        val item = curObj.toDyTheme(0)
                        themes.add(item)
                    }

                    // store each theme and update its downloaded and liked status
                    val appDb = database.dyThemesDao()
                    themes.forEach { item ->
                        appDb.upsert(item)
                        item.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                        item.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
                    }
                }

                // A 401 resets the client and repeats the same page. If the reset fails, an empty
                // result is returned.
                response.code() == 401 -> {
                    if (resetClient(context)) return getThemesByAuthorName(context, author, page, retryCount + 1)
                    return Pair(listOf(), 1)
                }

                else -> logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
            }

            return Pair(themes, totalPages)
        } catch (ex: Exception) {
            logMessage("Error while loading themes: " + ex.message)
            return Pair(listOf(), 1)
        }
    }
}
