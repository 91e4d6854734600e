/*
 * Shows the home screen: a talker on/off toggle and a grid of coloured menu cards. Tapping a card
 * plays a flip-out then flip-in animation and then either passes its position to the host activity
 * through IntCallback, or, for positions 1, 2 and 5, first goes through PermissionRequester. The
 * talker state lives in talkerEnabled, which is read from Prefs in onResume and written back by
 * applyTalkerState. When a permission is denied, the matching feature is switched off and a
 * *_off_by_perm flag is stored in the default SharedPreferences. The restore methods later read
 * those flags to turn the same features back on and then clear them. onCreate starts the start-up
 * permission chain on API 23 and later, and it casts the activity to IntCallback.
 */
package com.pa.caller.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import permissions.dispatcher.PermissionRequest;
import com.pa.caller.callback.IntCallback;
import com.pa.caller.donate.R;
import com.pa.caller.util.DialogUtils;
import com.pa.caller.util.Prefs;

public class HomeMenuFragment extends Fragment {

	// Interfaces
	private IntCallback host;

	// Private data members
	private static int requestCode = 123;
	/**
	 * Set up in onViewCreated; taps on its cards drive both the animations and the menu dispatch.
	 */
	private GridView menuGrid;
	/**
	 * animateCards stays true until the first card tap, so only the initial layout of the grid
	 * plays the staggered entry animation.
	 */
	private boolean animateCards = true, busy = false;
	private ToggleButton talkerToggle;
	/**
	 * In-memory copy of the talker switch. It is loaded from Prefs in onResume and written back
	 * only through applyTalkerState.
	 */
	private boolean talkerEnabled;
	/**
	 * The last rationale dialog, kept so that a second one is not stacked on top while it is still
	 * showing.
	 */
	private AlertDialog dialog;
	/**
	 * Default shared preferences, assigned in onCreate. The *_off_by_perm flags read and written
	 * below live here, so those methods must not run before onCreate.
	 */
	SharedPreferences prefs;

	// Factory pattern
	public static HomeMenuFragment newInstance() {
		return new HomeMenuFragment();
	}
	
	// Passes the chosen menu item to the host activity
	private void openMenuItem(int index) {
		// host is the activity cast in onCreate, and the index passed is the card's grid position.
		host.onIntReceived(index);
	}

	private void showPermissionRationale(int msgRes, final PermissionRequest callback) {
		// If a rationale dialog is already visible, the new request is dropped along with its
		// callback. Confirming the dialog calls proceed, which re-issues the matching permission
		// request.
		if (dialog == null || !dialog.isShowing()) {
			dialog = DialogUtils.showAlert(getActivity(), getString(msgRes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					callback.proceed();
				}
			});
		}
	}

	// Private methods
	private void applyTalkerState() {
		// Updates the toggle first, then persists the flag and sends the broadcast. Both of these
		// steps run whether the talker was turned on or off.
		refreshToggle();

		// Now write the change to the pref file
		Prefs.setTalkerEnabled(getActivity(), talkerEnabled);
		Prefs.broadcastTalkerOff(getActivity());
	}

	private void refreshToggle() {
		// talkerToggle is null until onViewCreated, so state changes made before then only reach
		// Prefs.
		if (talkerToggle != null) {
			talkerToggle.setChecked(talkerEnabled);
		}
	}

	/**
	 * Proceeds without any rationale dialog; requestAllPermissions uses this, so turning the
	 * talker on asks the system directly.
	 */
	void runPermissionCallback(PermissionRequest callback) {
		callback.proceed();
	}

	/**
	 * Called once all permissions are held. Any call or SMS feature switched off by an earlier
	 * denial is turned back on and its flag cleared before the talker itself is enabled.
	 */
	public void enableTalker() {
		// Re-enable the features that were disabled due to a denied permission.
		if (prefs.getBoolean("call_off_by_perm", false)) {
			Prefs.setCallAlertEnabled(getActivity(), true);
			prefs.edit().putBoolean("call_off_by_perm", false).commit();
		}
		if (prefs.getBoolean("sms_off_by_perm", false)) {
			Prefs.setSmsModeEnabled(getActivity(), true);
			prefs.edit().putBoolean("sms_off_by_perm", false).commit();
		}

		// Enable the app
		talkerEnabled = true;
		applyTalkerState();
	}

	void requestContactsPermission(PermissionRequest callback) {
		showPermissionRationale(R.string.perm_req_contacts, callback);
	}

	/**
	 * Leaves the *_off_by_perm flags untouched, unlike disableTalkerByPermission.
	 */
	public void disableTalker() {
		talkerEnabled = false;
		applyTalkerState();
	}

	void requestPhoneStatePermission(PermissionRequest callback) {
		showPermissionRationale(R.string.perm_req_phone, callback);
	}

	/**
	 * 5, 1 and 2 are the grid positions of the contact, call and SMS cards, the same values
	 * openMenuItem sends for those cards.
	 */
	void openContactsSettings() {
		host.onIntReceived(5);
	}

	void requestSmsPermission(PermissionRequest callback) {
		showPermissionRationale(R.string.perm_req_sms, callback);
	}

	void openCallSettings() {
		host.onIntReceived(1);
	}

	void openSmsSettings() {
		host.onIntReceived(2);
	}

	void retryAppPermissions() {
		// Second step of the start-up chain: it requests the phone state permission, then turns
		// the talker back on only if a denial had switched it off, and clears that flag.
		PermissionRequester.requestAppPhoneStatePermission(this);
		// Re-enable the app
		if (prefs.getBoolean("app_off_by_perm", false)) {
			talkerEnabled = true;
			applyTalkerState();
			prefs.edit().putBoolean("app_off_by_perm", false).commit();
		}
	}

	void restoreCallsThenSms() {
		// Re-enable the features that were disabled due to a denied permission.
		if (prefs.getBoolean("call_off_by_perm", false)) {
			Prefs.setCallAlertEnabled(getActivity(), true);
			prefs.edit().putBoolean("call_off_by_perm", false).commit();
		}
		PermissionRequester.requestAppSmsPermission(this);
	}

	void restoreSms() {
		// Final step of the chain; nothing further is requested.
		if (prefs.getBoolean("sms_off_by_perm", false)) {
			Prefs.setSmsModeEnabled(getActivity(), true);
			prefs.edit().putBoolean("sms_off_by_perm", false).commit();
		}
	}

	void disableTalkerByPermission() {
		// DE-activate the app.
		talkerEnabled = false;
		// The stored app_off_by_perm flag lets retryAppPermissions turn the talker back on once
		// the contacts permission is granted later.
		applyTalkerState();
		// Store the fact that the app was turned off by denied permission
		prefs.edit().putBoolean("app_off_by_perm", true).commit();
	}

	void disableCallsForPermission() {
		// The flag is only set when call alerts were on, so a later restore never turns on a
		// feature the user had switched off.
		if (Prefs.isCallAlertEnabled(getActivity())) {
			Prefs.setCallAlertEnabled(getActivity(), false);
			prefs.edit().putBoolean("call_off_by_perm", true).commit();
		}
	}

	void disableSmsForPermission() {
		if (Prefs.isSmsModeEnabled(getActivity())) {
			Prefs.setSmsModeEnabled(getActivity(), false);
			prefs.edit().putBoolean("sms_off_by_perm", true).commit();
		}
	}

	// Callbacks
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Request permission READ_CONTACTS if running on Marshmallow or greater
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			// SDK_INT above LOLLIPOP_MR1 means API 23 or later, where permissions are granted at
			// run time. This starts the contacts → phone state → SMS chain.
			PermissionRequester.requestAppContactsPermission(this);
		}
		// Get parent activity
		host = (IntCallback) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_home_menu, container, false);
		return v;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// PermissionRequester decodes the result using the request code it assigned, from 0 to 6.
		PermissionRequester.onPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Store current state of the talker
		talkerEnabled = Prefs.isTalkerEnabled(getActivity());
		refreshToggle();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Initialize the toggle
		talkerToggle = (ToggleButton) view.findViewById(R.id.toggleTalkerStatus);
		talkerToggle.setOnClickListener(toggleListener);

		// Initialize the grid view and attach adapter
		menuGrid = (GridView) view.findViewById(R.id.gridViewMenu);
		MenuAdapter adapter = new MenuAdapter(getActivity());
		menuGrid.setAdapter(adapter);
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				// Start the first card flip animation
				animateCards = false;
				// animateCards was cleared just before this so that later redraws of the grid no
				// longer replay the entry animation.
				AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_left_out);
				set.setTarget(view);
				set.start();

				set.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// After the flip-out ends, the card flips back in and the tap is
						// dispatched. Positions 5, 1 and 2 go through a permission check first;
						// any other position, including the rate card at 7, goes straight to the
						// host.
						AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_left_in);
						set.setTarget(view);
						set.start();
						if (position == 5) {
							PermissionRequester.requestContactsPermission(HomeMenuFragment.this);
						} else if (position == 1) {
							PermissionRequester.requestPhoneStatePermission(HomeMenuFragment.this);
						} else if (position == 2) {
							PermissionRequester.requestSmsPermission(HomeMenuFragment.this);
						} else {
							openMenuItem(position);
						}
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationStart(Animator animation) {
					}
				});
			}
		});

		try {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} catch (Exception e) {
		}

		// Make sure activity has an options menu
		setHasOptionsMenu(true);
	}
	
	// Private listeners
	private View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == talkerToggle) {
				// Turning the talker on requires all three permissions through
				// requestAllPermissions; turning it off needs none and is applied at once.
				if (!talkerEnabled) {
					PermissionRequester.requestAllPermissions(HomeMenuFragment.this);
				} else {
					talkerEnabled = !talkerEnabled;
					applyTalkerState();
				}
			}
		}
	};

	// This adapter supplies cards for the main menu
	private class MenuAdapter extends BaseAdapter {

		// Private data members
		private String[] titles;
		private LayoutInflater inflater;
		/**
		 * The icon and colour arrays are indexed by card position and hold seven entries each,
		 * matching positions 0 to 6.
		 */
		private int[] iconResIds = { R.drawable.icon_general_settings, R.drawable.icon_call_settings,
				R.drawable.icon_sms_settings, R.drawable.icon_other_alerts, R.drawable.icon_voice_settings,
				R.drawable.icon_contact_settings, R.drawable.icon_not_working };
		private int[] colorResIds = { R.color.tile_blue, R.color.tile_red, R.color.tile_bright_yellow,
				R.color.tile_green, R.color.tile_purple, R.color.tile_orange, R.color.tile_yellow };

		// Constructor
		public MenuAdapter(Context context) {
			super();
			inflater = LayoutInflater.from(context);
			titles = getResources().getStringArray(R.array.men_items);
		}

		// Adapter overrides
		@Override
		public int getCount() {
			// One extra slot for the rate-app card. With the seven titles the arrays expect, it
			// falls at position 7, which getView treats specially.
			return titles.length + 1;
		}

		@Override
		public Object getItem(int position) {
			// Clicks use only the position, so items and ids are not needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused: each call inflates a fresh view, which the entry
			// animation then targets.
			View v = null;

			if (position == 7) {
				v = inflater.inflate(R.layout.menu_item_rate_app, parent, false);
			} else {
				v = inflater.inflate(R.layout.menu_list_item, parent, false);
				TextView text = (TextView) v.findViewById(R.id.txtMenuTitle);
				text.setText(titles[position]);

				// Set appropriate color resource
				v.setBackgroundResource(colorResIds[position]);

				// Set appropriate icon resource
				v.findViewById(R.id.imgMenuIcon).setBackgroundResource(iconResIds[position]);
			}

			if (animateCards) {
				// Create a list item, with the entry animation
				AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_left_in);
				set.setTarget(v);
				// The start delay grows with position, from 200 ms for position 0 up to 1600 ms
				// for position 7, so the cards flip in one after another.
				set.setStartDelay((position + 1) * 200);
				set.start();
			}

			return v;
		}
	}
}
