package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toIconPack
import org.json.JSONObject
import kotlin.math.ceil

object DyApiService {
    private var apiService: IDyApiService? = null
    private lateinit var database: DyThemesDatabase

    suspend fun getIconPacks(
        context: Context,
        page: Int,
        onFinish: suspend (List<DyIconPackEntity>, lastPage: Int, error: String?) -> Unit,
        retryCount: Int = 0
    ) {
        val unknownError = "code:=> Unknown error occurred"
        // Check Internet connection
        if (!context.isNetworkAvailable()) {
            onFinish(
                emptyList(),
                1,
                "IconPacks=> No Internet connection"
            )
            return
        }
        // Check max retries
        if (retryCount >= 3) {
            logMessage("IconPacks=> Retry attempts exceeded, Please try again")
            onFinish(
                emptyList(),
                1,
                "IconPacks=> Retry attempts exceeded, Please try again"
            )
            return
        }

        // Check for apiService not initialized
        if (apiService == null) {
            // A successful init re-enters the call and counts as one attempt.
            when (init(context)) {
                InitResult.SUCCESS -> getIconPacks(context, page, onFinish, retryCount + 1)
                else -> {}
            }
            return
        }
        try {
            val response = apiService!!.getIconPacks(page)
            if (response.code() == 403) {
                // A 403 adds two to the retry count. From a count of zero, a persistent 403 gets
                // one retry at count 2; the next 403 reaches 4 and stops at the limit.
                getIconPacks(context, page, onFinish, retryCount + 2)
                return
            }
            if (response.isSuccessful) {
                val entities = ArrayList<DyIconPackEntity>()
                // A missing body parses as an empty object. getJSONArray then throws, and the
                // catch reports the error.
                val data = JSONObject(response.body()?.string() ?: "{}")
                val total = data.optInt("total")
                val lastPage = data.optInt("page")
                val pageSize = data.optInt("pageSize")
                val iconsList = data.getJSONArray("icons")
                // Rounds up to whole pages, e.g. total 45 with pageSize 20 gives ceil(2.25) = 3.
                val calTotalPage = ceil(total / pageSize.toDouble()).toInt()
                for (ind in 0 until iconsList.length()) {
                    val item = iconsList.optJSONObject(ind)
                    if (item == null) continue
                    entities.add(item.toIconPack())
                }
                database.dyIconPacksDao().insertIconPacks(entities)
                // Downloaded and liked flags come from local prefs and are set after the insert.
                entities.forEach {
                    it.downloaded = DyLocalPrefRepository.isDownloadedIconPack(context, it.uuid)
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, it.id)
                }
                onFinish(entities, calTotalPage, null)
                return
            } else {
                logMessage(
                    "code:" + response.code() + "=> Response: " + response.errorBody()?.string()
                )

                if (response.code() == 401) {
                    // A 401 retries only if the client reset succeeds. Otherwise it falls through
                    // to the generic error below.
                    if (resetClient(context)) {
                        getIconPacks(context, page, onFinish, retryCount + 1)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading icon packs: ${e.message}")
            onFinish(
                emptyList(),
                1,
                e.message ?: unknownError
            )
            return
        }

        // Reached by any other unsuccessful response code.
        onFinish(
            emptyList(),
            1,
            unknownError
        )
    }

}
