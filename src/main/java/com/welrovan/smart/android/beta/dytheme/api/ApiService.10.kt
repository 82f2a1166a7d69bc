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

object ApiService {

    var apiService: IApiService? = null
    lateinit var database : DyThemesDatabase

    /**
     * This will return next pages themes(puzzle entityList).
     * */
    suspend fun searchThemeQuery(context: Context, query: String, page: Int,
                                 retryCount : Int
                                    ) : Pair<List<DyThemeEntity>, Int> {
        if (!isNetworkAvailable(context)) {
            // Every failure path returns an empty list with one total page.
            return Pair(emptyList(), 1)
        }

        // Callers start at 0, so at most one re-entry after init is allowed before giving up.
        if(retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        if(apiService == null) {
            val status = init(context)
            if(status != InitResult.SUCCESS)
                return Pair(emptyList(), 1)

            // Re-enters with the new client; if init succeeded but left it null, the retry limit
            // stops the recursion.
            return searchThemeQuery(context, query, page, retryCount + 1)
        }

        try {
            val response = apiService!!.searchTheme(term = query, page = page)

            // A 403 adds 2 to retryCount, so the next call always reaches the retry limit and
            // returns an empty result without sending the request again.
            if(response.code() == 403) {
                return searchThemeQuery(context = context, query = query, page = page,
                    retryCount = retryCount + 2)
            } else if(!response.isSuccessful) {
                val errorBody = response.errorBody()?.string()
                logMessage("code:${response.code()}=> Response: ${errorBody}")
                return Pair(emptyList(), 1)
            }

            val entityList = mutableListOf<DyThemeEntity>()

            var apiTotalPages = 1
            // A missing body becomes "{}", which has no "themes" array, so getJSONArray throws and
            // the catch returns an empty list.
            with(response.body()?.string() ?: "{}") {
                logMessage("Search Response=>${this}")
                val jsonObject = JSONObject(this)
                apiTotalPages = jsonObject.optInt("totalPages", 1)
                val jsonArray = jsonObject.getJSONArray("themes")
                val len = jsonArray.length()
                for (i in 0..<len) {
                    jsonArray.optJSONObject(i)?.apply {
                        entityList.add(this.toDyTheme(0))
                    }
                }
            }

            // The download and like flags come from local preferences and are set after upsert.
            database.dyThemesDao().run {
                entityList.forEach { entity ->
                    upsert(entity)
                    entity.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, entity.packageName)
                    entity.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, entity.id)
                }
            }
            return Pair(entityList, apiTotalPages)
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            return Pair(emptyList(), 1)
        }
    }

}
