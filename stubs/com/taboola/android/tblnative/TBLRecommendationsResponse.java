// Stand-in for the Taboola SDK's recommendations response (not served here): never made, as no fetch succeeds.
package com.taboola.android.tblnative;

import java.util.Map;

public abstract class TBLRecommendationsResponse {
    public abstract Map<String, TBLPlacement> getPlacementsMap();
}
