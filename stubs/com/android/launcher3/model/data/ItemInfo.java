// Replaces part of the launcher framework the app is built on: an item shown on home or in the drawer.
package com.android.launcher3.model.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.android.launcher3.util.ComponentKey;

public class ItemInfo {

    /** The home page the item is on. */
    public int screenId = -1;
    public CharSequence title;
    public UserHandle user = Process.myUserHandle();

    public Intent getIntent() {
        return null;
    }

    public ComponentName getTargetComponent() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getComponent();
    }

    /** Null when the item starts no activity (a folder). */
    public ComponentKey getComponentKey() {
        ComponentName cn = getTargetComponent();
        return cn == null ? null : new ComponentKey(cn, user);
    }
}
