// Replaces part of the launcher framework the app is built on: a folder of app shortcuts.
package com.android.launcher3.model.data;

import java.util.ArrayList;

public class FolderInfo extends ItemInfo {

    public final ArrayList<WorkspaceItemInfo> contents = new ArrayList<>();

    public FolderInfo(CharSequence title) {
        this.title = title;
    }

    public void add(WorkspaceItemInfo item) {
        contents.add(item);
    }
}
