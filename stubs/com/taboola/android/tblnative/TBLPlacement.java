// Stand-in for the Taboola SDK's placement (not served here): never made, as no fetch succeeds.
package com.taboola.android.tblnative;

import java.util.List;

public abstract class TBLPlacement {
    public abstract List<TBLRecommendationItem> getItems();
}
