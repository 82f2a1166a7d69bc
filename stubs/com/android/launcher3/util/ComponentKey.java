// Replaces part of the launcher framework the app is built on: an activity and user pair.
package com.android.launcher3.util;

import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.os.UserHandle;

import java.util.Objects;

public class ComponentKey {

    /** Uids of one user span this range; a user id times it is a uid of that user. */
    private static final int PER_USER_RANGE = 100000;

    public final ComponentName componentName;
    public final UserHandle user;

    public ComponentKey(ComponentName componentName, UserHandle user) {
        if (componentName == null || user == null) {
            throw new NullPointerException();
        }
        this.componentName = componentName;
        this.user = user;
    }

    /** "package/class#userId"; fromString reads it back. */
    @Override
    public String toString() {
        return componentName.flattenToString() + "#" + user.hashCode();
    }

    /** Parses toString's form (the user part may be absent); null when it cannot be parsed. */
    public static ComponentKey fromString(String str, Context context) {
        if (str == null) {
            return null;
        }
        int sep = str.indexOf('#');
        ComponentName cn = ComponentName.unflattenFromString(sep < 0 ? str : str.substring(0, sep));
        if (cn == null) {
            return null;
        }
        UserHandle user = Process.myUserHandle();
        if (sep >= 0) {
            try {
                int userId = Integer.parseInt(str.substring(sep + 1));
                if (userId != user.hashCode()) {
                    user = UserHandle.getUserHandleForUid(userId * PER_USER_RANGE);
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new ComponentKey(cn, user);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComponentKey)) {
            return false;
        }
        ComponentKey other = (ComponentKey) o;
        return componentName.equals(other.componentName) && user.equals(other.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentName, user);
    }
}
