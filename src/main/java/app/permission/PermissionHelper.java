package app.permission;

import android.app.Fragment;
import android.support.v13.app.FragmentCompat;

/**
 * Stateless wrapper that forwards permission calls to FragmentCompat.
 */
public final class PermissionHelper {

    public PermissionHelper() {
    }

    public void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        FragmentCompat.requestPermissions(fragment, permissions, requestCode);
    }

    /**
     * Stops at the first permission that needs a rationale. An empty list returns false.
     */
    public boolean shouldShowRequestPermissionRationale(Fragment fragment, String... permissions) {
        boolean result = false;
        for (String perm : permissions) {
            result = FragmentCompat.shouldShowRequestPermissionRationale(fragment, perm);
            if (result) {
                break;
            }
        }
        return result;
    }


}
