package android.support.b.a;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class a_2 {
    static b a;

    static {

        // This check runs before any SDK level check. The implementation is chosen once, when the
        // class loads, and the first matching branch wins.
        if (android.support.v4.os.BuildCompat.isAtLeastN()) {
            a = new f();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            a = new e();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            a = new d();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            a = new c();
        } else {
            a = new a_3();
        }
    }

    public static void a(Fragment fragment, String[] permissions, int requestCode) {
        a.a(fragment, permissions, requestCode);
    }


    public static boolean a(Fragment fragment, String permission) {
        return a.a(fragment, permission);
    }

    public interface g {
        void a(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * f and e both pass calls to the platform Fragment. Levels that fall through to d, c or a_3
     * get a_3's behaviour, because d and c add nothing.
     */
    static class f extends e {

    }

    static class e extends d {
        @Override
        public void a(Fragment fragment, String[] permissions, int requestCode) {
            fragment.requestPermissions(permissions, requestCode);
        }

        @Override
        public boolean a(Fragment fragment, String permission) {
            return fragment.shouldShowRequestPermissionRationale(permission);
        }

    }

    static class d extends c {

    }

    static class c extends a_3 {

    }

    /**
     * Never shows a request. It only reports the permissions' current grant state. The fragment
     * must implement g, or the cast throws ClassCastException.
     */
    static class a_3 implements b {
        // Reports the current grant state of each permission back to the fragment on the main thread
        @Override
        public void a(final Fragment fragment, final String[] permissions,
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
                        // With no activity attached, every permission is reported as -1, the
                        // PackageManager.PERMISSION_DENIED value.
                        Arrays.fill(grantResults, -1);
                    }

                    ((g) fragment)
                            .a(requestCode, permissions, grantResults);
                }
            });
        }

        @Override
        public boolean a(Fragment fragment, String permission) {
            // Always false here, so hasAnyPermission returns false on these levels.
            return false;
        }


    }

    interface b {


        void a(Fragment fragment, String[] permissions, int requestCode);

        boolean a(Fragment fragment, String permission);
    }
}
