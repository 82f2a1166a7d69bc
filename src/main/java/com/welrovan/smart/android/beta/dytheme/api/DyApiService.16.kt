package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toIconPack
import org.json.JSONArray

object DyApiService {
    lateinit var database: DyThemesDatabase
    private var apiService: IDyApiService? = null

    /**
     * Fetches a category's icon packs, caches them and marks their downloaded and liked state.
     * Every failure path returns an empty list.
     */
    suspend fun getIconPacksByCategoryId(context: Context, categoryId: Int, retryCount: Int): List<DyIconPackEntity> {

        if (!context.isNetworkAvailable())
            return listOf()

        // Attempts 0, 1 and 2 are allowed. A 403 on attempt 1 or 2 jumps past the limit and stops.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            return listOf()
        }
        // A successful init costs one attempt before the real request.
        val api = apiService ?: return if (init(context) == InitResult.SUCCESS) {
            getIconPacksByCategoryId(context, categoryId, retryCount + 1)
        } else listOf()

        // Any thrown exception, including a malformed JSON body, yields an empty list.
        return try {
            val resp = api.getIconPacksByCategoryId(categoryId)
            when {
                // Forbidden: retry, counting it as two attempts
                resp.code() == 403 -> getIconPacksByCategoryId(context, categoryId, retryCount + 2)
                !resp.isSuccessful -> {
                    logMessage("code:${resp.code()}=> Response: ${resp.errorBody()?.string()}")
                    listOf()
                }

                else -> {
                    val list = ArrayList<DyIconPackEntity>()
                    // A missing body parses as an empty array, giving zero packs.
                    val body = resp.body()?.string() ?: "[]"
                    val jArr = JSONArray(body)
                    val length = jArr.length()
                    for (i in 0 until length) {
                        // Entries that are not objects are skipped and not counted.
                        jArr.optJSONObject(i)?.let {
                            list.add(it.toIconPack())
                        }
                    }

                    database.dyCategoriesDao()
                        .updateCategoryCount(categoryId, list.size, TagType.IconPack)
                    database.dyIconPacksDao().insertIconPacks(list)

                    // These flags are set only after the insert call.
                    for (entity in list) {
                        entity.downloaded = DyLocalPrefRepository.isDownloadedIconPack(context, entity.uuid)
                        entity.liked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, entity.id)
                    }

                    list
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading icons: ${e.message}")
            listOf()
        }
    }
}
