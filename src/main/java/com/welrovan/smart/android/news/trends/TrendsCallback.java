/*
 * Receives the outcome of loadTrends on the main thread: the trend list, or the exception text.
 */
package com.welrovan.smart.android.news.trends;

import java.util.List;

public interface TrendsCallback {
    void onSuccess(List<String> list);

    void onError(String message);
}
