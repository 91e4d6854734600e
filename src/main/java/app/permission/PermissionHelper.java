package app.permission;

import android.app.Fragment;

/**
 * Stateless wrapper that forwards permission calls to android.support.b.a.a_2.
 */
public final class PermissionHelper {

    public PermissionHelper() {
    }

    public void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        android.support.b.a.a_2.a(fragment, permissions, requestCode);
    }

    /**
     * Stops at the first granted permission. An empty list returns false.
     */
    public boolean hasAnyPermission(android.app.Fragment activity, String... permissions) {
        boolean result = false;
        for (String perm : permissions) {
            result = android.support.b.a.a_2.a(activity, perm);
            if (result) {
                break;
            }
        }
        return result;
    }


}
