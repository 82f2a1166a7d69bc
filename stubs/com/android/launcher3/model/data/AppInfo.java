// Replaces part of the launcher framework the app is built on: an installed app of the drawer.
package com.android.launcher3.model.data;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

public class AppInfo extends ItemInfo {

    public final ComponentName componentName;
    public final Intent intent;
    public Drawable icon;

    public AppInfo(ComponentName componentName, CharSequence title, Drawable icon, UserHandle user) {
        this.componentName = componentName;
        this.title = title;
        this.icon = icon;
        this.user = user;
        intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(componentName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    /** A home-screen copy of this app. */
    public WorkspaceItemInfo makeWorkspaceItem() {
        return new WorkspaceItemInfo(this);
    }
}
