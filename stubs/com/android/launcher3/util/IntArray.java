// Replaces part of the launcher framework the app is built on: a growable list of ints.
package com.android.launcher3.util;

import java.util.Arrays;

public class IntArray {

    private int[] mValues = new int[4];
    private int mSize;

    public void add(int value) {
        if (mSize == mValues.length) {
            mValues = Arrays.copyOf(mValues, mSize * 2);
        }
        mValues[mSize++] = value;
    }

    public int get(int index) {
        if (index >= mSize) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return mValues[index];
    }

    public int size() {
        return mSize;
    }
}
