// Replaces part of the launcher framework the app is built on: a place items are dropped on.
package com.android.launcher3;

import android.content.Context;

import com.android.launcher3.model.data.ItemInfo;

/**
 * No methods here; Launcher3's DropTarget declares onDrop.
 */
public interface DropTarget {

    class DragObject {
        /** The item dropped. */
        public ItemInfo dragInfo;
        /** Where it came from. */
        public DragSource dragSource;

        public DragObject(Context context) {
        }
    }
}
