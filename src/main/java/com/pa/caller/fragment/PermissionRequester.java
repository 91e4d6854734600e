/*
 * Maps permission requests from HomeMenuFragment to request codes 0 to 6 and routes each result
 * back to a fragment method. Every request method makes the same three-way check. If the
 * permission is already granted, it calls the fragment's success action directly. If a rationale
 * should be shown, it gives the fragment a retry callback that re-issues the request once
 * acknowledged. Otherwise it requests at once through PermissionHelper with a fixed code.
 * onPermissionsResult switches on that code: 0 guards turning the talker on, 1 to 3 guard the
 * contact, call and SMS cards, and 4 to 6 form the start-up chain contacts → phone state → SMS,
 * where each success starts the next step.
 */
package com.pa.caller.fragment;

import android.Manifest;
import android.os.Build;

import java.lang.ref.WeakReference;

import app.permission.PermissionHelper;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/*
    Requests the permissions needed by HomeMenuFragment and routes the results back to it.
 */
final class PermissionRequester {

    /**
     * One helper shared by every request method and every retry callback.
     */
    private static final PermissionHelper permissionHelper = new PermissionHelper();

	// Permission constants
    private static final String[] allPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS};
    /**
     * The app-prefixed arrays hold the same single permissions as these three. Each array is
     * paired with its own request code, so the result handler can tell a card tap from a start-up
     * check.
     */
    private static final String[] contactsPermissions = new String[]{Manifest.permission.READ_CONTACTS};
    private static final String[] phoneStatePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
    private static final String[] smsPermissions = new String[]{Manifest.permission.RECEIVE_SMS};
	private static final String[] appContactsPermissions = new String[]{Manifest.permission.READ_CONTACTS};
	private static final String[] appPhoneStatePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
	private static final String[] appSmsPermissions = new String[]{Manifest.permission.RECEIVE_SMS};

	/**
	 * Three outcomes. If every permission in the array is granted, the talker is enabled at once.
	 * Otherwise, when permissionHelper.shouldShowRequestPermissionRationale(fragment, ...) is true,
	 * the retry runs through runPermissionCallback and makes the same call with code 0. Else code 0
	 * is sent directly.
	 */
	static void requestAllPermissions(HomeMenuFragment fragment) {
        // Nothing to ask for, so the talker is switched on without any result callback.
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), allPermissions)) {
            fragment.enableTalker();
        } else if (permissionHelper.shouldShowRequestPermissionRationale(fragment, allPermissions)) {
            // This path proceeds at once through the fragment, so no rationale dialog is shown
            // before asking again.
            fragment.runPermissionCallback(new AllPermissionsRetry(fragment));
        } else {
            permissionHelper.requestPermissions(fragment, allPermissions, 0);
        }
    }

	// TODO : Review this method and its helpers: requestXXX, and openXXX is a definite maintenance headache.... 
    static void onPermissionsResult(HomeMenuFragment fragment, int requestCode, int[] grantResults) {
        // Codes outside 0 to 6 are ignored. In every case, an app targeting below M is judged by
        // its live permission state, and a missing permission counts as a denial whatever
        // grantResults holds. Otherwise verifyPermissions must find every result granted.
        switch (requestCode) {
            case 0:
                if (PermissionUtils.getTargetSdkVersion(fragment.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(fragment.getActivity(), allPermissions)) {
                    fragment.disableTalker();
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.enableTalker();
                } else {
                    fragment.disableTalker();
                }
                break;
            case 1:
                // Code 1 is a contacts card tap. Success calls openContactsSettings; denial
                // switches the whole talker off and records app_off_by_perm.
                if (PermissionUtils.getTargetSdkVersion(fragment.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(fragment.getActivity(), contactsPermissions)) {
                    fragment.disableTalkerByPermission();
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.openContactsSettings();
                } else {
                    fragment.disableTalkerByPermission();
                }
                break;
            case 2:
                // Code 2 is a call card tap; a denial disables call alerts only if they were on.
                if (PermissionUtils.getTargetSdkVersion(fragment.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(fragment.getActivity(), phoneStatePermissions)) {
                    fragment.disableCallsForPermission();
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.openCallSettings();
                } else {
                    fragment.disableCallsForPermission();
                }
                break;
            case 3:
                // Code 3 is an SMS card tap; a denial disables SMS mode only if it was on.
                if (PermissionUtils.getTargetSdkVersion(fragment.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(fragment.getActivity(), smsPermissions)) {
                    fragment.disableSmsForPermission();
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.openSmsSettings();
                } else {
                    fragment.disableSmsForPermission();
                }
                break;
            case 4:
                // Code 4 is the start-up contacts check; success moves on to the phone state step.
                if (PermissionUtils.getTargetSdkVersion(fragment.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(fragment.getActivity(), appContactsPermissions)) {
                    fragment.disableTalkerByPermission();
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    // Honor the user's original choice to activate the app
                    fragment.retryAppPermissions();
                } else {
                    fragment.disableTalkerByPermission();
                }
                break;
            case 5:
                // Code 5 is the start-up phone state check; success restores call alerts and then
                // moves on to SMS.
                if (PermissionUtils.getTargetSdkVersion(fragment.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(fragment.getActivity(), appPhoneStatePermissions)) {
                    fragment.disableCallsForPermission();
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.restoreCallsThenSms();
                } else {
                    fragment.disableCallsForPermission();
                }
                break;
            case 6:
                // Code 6 ends the start-up chain; success restores SMS mode if a denial had turned
                // it off.
                if (PermissionUtils.getTargetSdkVersion(fragment.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(fragment.getActivity(), appSmsPermissions)) {
                    fragment.disableSmsForPermission();
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    fragment.restoreSms();
                } else {
                    fragment.disableSmsForPermission();
                }
                break;
        }
    }

    static void requestContactsPermission(HomeMenuFragment fragment) {
        // Already granted, so the contacts screen is requested with no permission prompt.
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), contactsPermissions)) {
            fragment.openContactsSettings();
        } else if (permissionHelper.shouldShowRequestPermissionRationale(fragment, contactsPermissions)) {
            // The retry re-issues code 1 after the rationale is acknowledged.
            fragment.requestContactsPermission(new ContactsRetry(fragment));
        } else {
            permissionHelper.requestPermissions(fragment, contactsPermissions, 1);
        }
    }

    static void requestPhoneStatePermission(HomeMenuFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), phoneStatePermissions)) {
            fragment.openCallSettings();
        } else if (permissionHelper.shouldShowRequestPermissionRationale(fragment, phoneStatePermissions)) {
            // The retry re-issues code 2, which lands in the call card branch.
            fragment.requestPhoneStatePermission(new PhoneStateRetry(fragment));
        } else {
            permissionHelper.requestPermissions(fragment, phoneStatePermissions, 2);
        }
    }

    static void requestSmsPermission(HomeMenuFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), smsPermissions)) {
            fragment.openSmsSettings();
        } else if (permissionHelper.shouldShowRequestPermissionRationale(fragment, smsPermissions)) {
            // The retry re-issues code 3, which lands in the SMS card branch.
            fragment.requestSmsPermission(new SmsRetry(fragment));
        } else {
            permissionHelper.requestPermissions(fragment, smsPermissions, 3);
        }
    }

    /**
     * First step of the start-up chain, run from HomeMenuFragment.onCreate. If the contacts
     * permission is already granted, the chain moves on with no result callback.
     */
    static void requestAppContactsPermission(HomeMenuFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), appContactsPermissions)) {
            // Honor the user's original choice to activate the app
            fragment.retryAppPermissions();
        } else if (permissionHelper.shouldShowRequestPermissionRationale(fragment, appContactsPermissions)) {
            // Uses the same contacts rationale text as the card path, but the retry carries code
            // 4, so the result lands in the start-up branch.
            fragment.requestContactsPermission(new AppContactsRetry(fragment));
        } else {
            permissionHelper.requestPermissions(fragment, appContactsPermissions, 4);
        }
    }

    static void requestAppPhoneStatePermission(HomeMenuFragment fragment) {
		// Reached from retryAppPermissions. A permission already held skips straight to restoring
		// calls and then SMS.
		if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), appPhoneStatePermissions)) {
			fragment.restoreCallsThenSms();
		} else if (permissionHelper.shouldShowRequestPermissionRationale(fragment, appPhoneStatePermissions)) {
			// Shares the phone rationale with the call card; the retry carries code 5.
			fragment.requestPhoneStatePermission(new AppPhoneStateRetry(fragment));
		} else {
			permissionHelper.requestPermissions(fragment, appPhoneStatePermissions, 5);
		}
    }

    static void requestAppSmsPermission(HomeMenuFragment fragment) {
        // Reached only from restoreCallsThenSms, as the last start-up step.
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), appSmsPermissions)) {
            fragment.restoreSms();
        } else if (permissionHelper.shouldShowRequestPermissionRationale(fragment, appSmsPermissions)) {
            fragment.requestSmsPermission(new AppSmsRetry(fragment));
        } else {
            permissionHelper.requestPermissions(fragment, appSmsPermissions, 6);
        }
    }

    // These callbacks request the permissions again once the rationale has been acknowledged
    private static final class ContactsRetry implements PermissionRequest {

        /**
         * Held weakly so that a pending dialog callback does not keep a destroyed fragment alive.
         */
        private final WeakReference<HomeMenuFragment> fragmentRef;

        private ContactsRetry(HomeMenuFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            HomeMenuFragment fragment = fragmentRef.get();
            // If the fragment has already been collected, the retry is dropped silently.
            if (fragment == null) return;
            // Calls the helper directly rather than requestContactsPermission, so the rationale is
            // not checked or shown again.
            permissionHelper.requestPermissions(fragment, contactsPermissions, 1);
        }
    }

    private static final class SmsRetry implements PermissionRequest {

        private final WeakReference<HomeMenuFragment> fragmentRef;

        private SmsRetry(HomeMenuFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            HomeMenuFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // Re-requests with code 3, so the result reaches the SMS card branch.
            permissionHelper.requestPermissions(fragment, smsPermissions, 3);
        }
    }

    private static final class PhoneStateRetry implements PermissionRequest {

        private final WeakReference<HomeMenuFragment> fragmentRef;

        private PhoneStateRetry(HomeMenuFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            HomeMenuFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // Re-requests with code 2, so the result reaches the call card branch.
            permissionHelper.requestPermissions(fragment, phoneStatePermissions, 2);
        }
    }

    private static final class AppContactsRetry implements PermissionRequest {

        private final WeakReference<HomeMenuFragment> fragmentRef;

        private AppContactsRetry(HomeMenuFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            HomeMenuFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // Re-requests with code 4, so the result reaches the start-up contacts branch.
            permissionHelper.requestPermissions(fragment, appContactsPermissions, 4);
        }
    }

    private static final class AppPhoneStateRetry implements PermissionRequest {

        private final WeakReference<HomeMenuFragment> fragmentRef;

        private AppPhoneStateRetry(HomeMenuFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            HomeMenuFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // Re-requests with code 5, so the result reaches the start-up phone state branch.
            permissionHelper.requestPermissions(fragment, appPhoneStatePermissions, 5);
        }
    }

    private static final class AppSmsRetry implements PermissionRequest {

        private final WeakReference<HomeMenuFragment> fragmentRef;

        private AppSmsRetry(HomeMenuFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            HomeMenuFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // Re-requests with code 6, so the result reaches the last start-up branch.
            permissionHelper.requestPermissions(fragment, appSmsPermissions, 6);
        }
    }

    private static final class AllPermissionsRetry implements PermissionRequest {

        private final WeakReference<HomeMenuFragment> fragmentRef;

        private AllPermissionsRetry(HomeMenuFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            HomeMenuFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // Runs straight from requestAllPermissions via runPermissionCallback, so the result
            // lands in case 0.
            permissionHelper.requestPermissions(fragment, allPermissions, 0);
        }
    }
}
