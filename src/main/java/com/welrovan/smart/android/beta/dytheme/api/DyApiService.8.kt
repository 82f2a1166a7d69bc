package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import org.json.JSONArray

object DyApiService {
    private var apiService: IDyApiService? = null

    lateinit var database: DyThemesDatabase

    suspend fun getThemesByTypeId(context: Context, queryType: QueryType, queryId: Int, retryCount: Int = 0): List<DyThemeEntity> {
        if (!isNetworkAvailable(context)) return emptyList()
        // Each recursive call below raises retryCount, so the recursion always ends; after three
        // counted attempts an empty list is returned.
        if (retryCount >= 3) {
            val message = "Retry attempts exceeded, Please try again"
            logMessage(message)
            return emptyList()
        }
        if (apiService == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) return emptyList()
            // The call after a successful init counts as one attempt.
            return getThemesByTypeId(context, queryType, queryId, retryCount + 1)
        }
        try {
            val response = when (queryType) {
                QueryType.CATEGORY -> apiService!!.getThemesByCategoryId(queryId)
                QueryType.COLOR -> apiService!!.getThemesByColorId(queryId)
                else -> apiService!!.getThemesByTagId(queryId)
            }
            // A 403 is retried without resetting the client but costs two attempts, so from 0 it
            // gets only one more try (0 → 2 → 4).
            if (response.code() == 403) return getThemesByTypeId(context, queryType, queryId, retryCount + 2)

            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    // A 401 rebuilds the client once per attempt; if that fails, no retry is made.
                    if (!resetClient(context)) return emptyList()
                    return getThemesByTypeId(context, queryType, queryId, retryCount + 1)
                }
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return emptyList()
            }
            val list = ArrayList<DyThemeEntity>()
            // A missing body is read as an empty array, so the stored count becomes 0.
            val jsonStr = response.body()?.string() ?: "[]"
            val jsonArray = JSONArray(jsonStr)
            for (index in 0 until jsonArray.length()) {
                // Entries that are not JSON objects are skipped and left out of the count.
                jsonArray.optJSONObject(index)?.let { obj -> list.add(obj.toDyTheme(0)) }
            }
            val count = list.size
            when (queryType) {
                QueryType.CATEGORY -> database.dyCategoriesDao().updateCategoryCount(queryId, count, TagType.Theme)
                QueryType.COLOR -> database.dyColorsDao().updateCount(queryId, count, TagType.Theme)
                else -> database.dyTagsDao().updateCount(queryId, count, TagType.Theme)
            }
            database.dyThemesDao().apply {
                list.forEach { entity ->
                    upsert(entity)
                    val pn = entity.packageName
                    // These flags are assigned after upsert, from local preferences, for the
                    // returned list.
                    entity.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, pn)
                    entity.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, entity.id)
                }
            }
            return list
        } catch (e: Exception) {
            val message = "Error while loading themes: ${e.message}"
            logMessage(message)
            return emptyList()
        }
    }

}
