// Replaces part of the launcher framework the app is built on: a package and user pair.
package com.android.launcher3.util;

import android.os.UserHandle;

import java.util.Objects;

public class PackageUserKey {

    public final String mPackageName;
    public final UserHandle mUser;

    public PackageUserKey(String packageName, UserHandle user) {
        mPackageName = packageName;
        mUser = user;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PackageUserKey)) {
            return false;
        }
        PackageUserKey other = (PackageUserKey) obj;
        return Objects.equals(mPackageName, other.mPackageName) && Objects.equals(mUser, other.mUser);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPackageName, mUser);
    }
}
