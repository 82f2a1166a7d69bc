// Stand-in for the Taboola SDK's recommendation item (not served here): never made, as no fetch succeeds.
package com.taboola.android.tblnative;

public abstract class TBLRecommendationItem {
    public abstract String getTitle();
}
