// Stand-in for the Taboola SDK's request data (not served here).
package com.taboola.android.tblnative;

public class TBLRequestData {
    private int recCount = 1;

    public TBLRequestData setRecCount(int recCount) {
        this.recCount = recCount;
        return this;
    }

    int getRecCount() {
        return recCount;
    }
}
