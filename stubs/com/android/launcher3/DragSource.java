// Replaces part of the launcher framework the app is built on: a view items are dragged from.
package com.android.launcher3;

/**
 * Empty here; Launcher3's DragSource declares onDropCompleted.
 */
public interface DragSource {
}
