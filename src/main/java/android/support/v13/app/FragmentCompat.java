package android.support.v13.app;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FragmentCompat {
    static FragmentCompatImpl IMPL;

    static {

        // This check runs before any SDK level check. The implementation is chosen once, when the
        // class loads, and the first matching branch wins.
        if (android.support.v4.os.BuildCompat.isAtLeastN()) {
            IMPL = new Api24FragmentCompatImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IMPL = new Api23FragmentCompatImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            IMPL = new ICSMR1FragmentCompatImpl();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            IMPL = new ICSFragmentCompatImpl();
        } else {
            IMPL = new BaseFragmentCompatImpl();
        }
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        IMPL.requestPermissions(fragment, permissions, requestCode);
    }


    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return IMPL.shouldShowRequestPermissionRationale(fragment, permission);
    }

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * The API 24 and API 23 versions both pass calls to the platform Fragment. Levels that fall
     * through to the ICS ones get the base behaviour, because those add nothing.
     */
    static class Api24FragmentCompatImpl extends Api23FragmentCompatImpl {

    }

    static class Api23FragmentCompatImpl extends ICSMR1FragmentCompatImpl {
        @Override
        public void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
            fragment.requestPermissions(permissions, requestCode);
        }

        @Override
        public boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
            return fragment.shouldShowRequestPermissionRationale(permission);
        }

    }

    static class ICSMR1FragmentCompatImpl extends ICSFragmentCompatImpl {

    }

    static class ICSFragmentCompatImpl extends BaseFragmentCompatImpl {

    }

    /**
     * Never shows a request. It only reports the permissions' current grant state. The fragment
     * must implement OnRequestPermissionsResultCallback, or the cast throws ClassCastException.
     */
    static class BaseFragmentCompatImpl implements FragmentCompatImpl {
        // Reports the current grant state of each permission back to the fragment on the main thread
        @Override
        public void requestPermissions(final Fragment fragment, final String[] permissions,
                      final int requestCode) {
            // The post means the result arrives on the main thread after the caller has returned,
            // even when the caller is already on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final int[] grantResults = new int[permissions.length];
                    Context context = fragment.getActivity();
                    if (context != null) {
                        PackageManager packageManager = context.getPackageManager();
                        String packageName = context.getPackageName();

                        final int permissionCount = permissions.length;
                        for (int i = 0; i < permissionCount; i++) {
                            grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
                        }
                    } else {
                        // With no activity attached, every permission is reported as denied.
                        Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
                    }

                    ((OnRequestPermissionsResultCallback) fragment)
                            .onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            });
        }

        @Override
        public boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
            // Always false here, so PermissionHelper never asks for a rationale on these levels.
            return false;
        }


    }

    interface FragmentCompatImpl {


        void requestPermissions(Fragment fragment, String[] permissions, int requestCode);

        boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission);
    }
}
