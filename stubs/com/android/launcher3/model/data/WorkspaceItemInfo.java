// Replaces part of the launcher framework the app is built on: an app shortcut on home or in a folder.
package com.android.launcher3.model.data;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class WorkspaceItemInfo extends ItemInfo {

    public final Intent intent;
    public final Drawable icon;

    public WorkspaceItemInfo(AppInfo app) {
        title = app.title;
        user = app.user;
        icon = app.icon;
        intent = new Intent(app.intent);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }
}
