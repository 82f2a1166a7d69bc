// Replaces part of the launcher framework the app is built on: a folder's icon on the home screen.
package com.android.launcher3.folder;

import android.annotation.SuppressLint;
import android.graphics.drawable.GradientDrawable;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.DropTarget.DragObject;
import com.android.launcher3.Launcher;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;

/** A click opens the folder. */
@SuppressLint("ViewConstructor")
public class FolderIcon extends BubbleTextView {

    private final Launcher mLauncher;
    private final FolderInfo mInfo;
    private Folder mFolder;

    public FolderIcon(Launcher launcher, FolderInfo info) {
        super(launcher, info, folderBackground());
        mLauncher = launcher;
        mInfo = info;
        setOnClickListener(v -> getFolder().open(mLauncher));
    }

    private static GradientDrawable folderBackground() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(0xB3FFFFFF);
        return d;
    }

    public Folder getFolder() {
        if (mFolder == null) {
            mFolder = new Folder(mLauncher, mInfo, this);
        }
        return mFolder;
    }

    /** Adds the dropped app (as a shortcut) to the folder and saves the home items. */
    public void onDrop(DragObject d, boolean itemReturnedOnFailedDrop) {
        WorkspaceItemInfo item = d.dragInfo instanceof AppInfo
                ? ((AppInfo) d.dragInfo).makeWorkspaceItem()
                : (WorkspaceItemInfo) d.dragInfo;
        mInfo.add(item);
        getFolder().bind();
        mLauncher.getModel().persistWorkspace();
    }
}
