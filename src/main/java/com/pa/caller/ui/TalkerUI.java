/*
 * Hosts the app's settings screens in one fragment container and switches between them on integer
 * codes passed to onIntReceived, the activity's own IntCallback method. Codes 0 to 6 each put one
 * settings fragment in the container, 7 opens a link from resources, and any other code shows the
 * home menu. Every fragment change goes on the back stack, which onBackPressed unwinds. In the
 * free version the same callback counts navigations to pace interstitial ads, and onCreate loads
 * the banner and a first interstitial. Before Jelly Bean, onCreate also runs the platform's
 * text-to-speech data check, and onActivityResult turns a failed check into an offer to install
 * voice data.
 */
package com.pa.caller.ui;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pa.caller.app.CallerTalkerApp;
import com.pa.caller.callback.IntCallback;
import com.pa.caller.donate.R;
import com.pa.caller.fragment.CallAlertSettingsFragment;
import com.pa.caller.fragment.ContactsSettingsFragment;
import com.pa.caller.fragment.DiagnosticsFragment;
import com.pa.caller.fragment.GeneralSettingsFragment;
import com.pa.caller.fragment.HomeMenuFragment;
import com.pa.caller.fragment.OtherAlertsFragment;
import com.pa.caller.fragment.SmsSettingsFragment;
import com.pa.caller.fragment.VoiceSettingsFragment;
import com.pa.caller.util.AnalyticsTracker;
import com.pa.caller.util.Logger;

public class TalkerUI extends AppCompatActivity implements IntCallback{
	
	/**
	 * Request code for the TTS data check; onActivityResult acts only on results that carry it.
	 */
	private static final int MY_DATA_CHECK_CODE = 101;

	private FirebaseAnalytics analytics;
	private FragmentManager fragmentManager;
    /**
     * Replaced on each loadInterstitial call; interstitialLoaded tells whether the latest one has
     * finished loading and has not yet been shown.
     */
    private InterstitialAd interstitialAd;

    /**
     * Counts fragment changes made through onIntReceived in the free version. The home menu loaded
     * at first creation counts too, so the user's first choice is count 2. adInterval below sets
     * the length of the show and preload cycle.
     */
    private int navigationCount = 0;
    private int adInterval = 8;
    private boolean interstitialLoaded = false;
	
	/**
	 * Opens the platform's voice-data installer; if no activity takes the intent or starting it
	 * fails, only a toast appears.
	 */
	private void launchTtsDataInstall(){
		try{
			Intent intent = new Intent();
			intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(intent);
		}catch(Exception e){
			Toast.makeText(this, "This feature is not available in your phone", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Creates a new interstitial and starts loading it. The listener sets interstitialLoaded once
     * the ad arrives, and shows it at once only when showWhenLoaded is true. Both callers in this
     * class pass false, so onIntReceived decides when to show.
     */
    private void loadInterstitial(final boolean showWhenLoaded){
        interstitialAd = new InterstitialAd(TalkerUI.this);
        // set the ad unit ID
        interstitialAd.setAdUnitId(getString(R.string.adunit_interstitial));
        // Load ads into Interstitial Ads
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialLoaded = true;
                if(showWhenLoaded){
                    interstitialAd.show();
                }
            }
        });
    }
	
	/**
	 * Starts the platform activity that checks for installed TTS voice data; its answer comes back
	 * in onActivityResult. If no such activity exists, the user is offered the installer at once,
	 * and Cancel just closes the dialog. Any other exception is dropped so startup continues.
	 */
	private void checkTtsData(){
        try{

            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent,MY_DATA_CHECK_CODE);

        }catch(ActivityNotFoundException ane){
            AlertDialog.Builder alertDialog =  new AlertDialog.Builder(TalkerUI.this);
            alertDialog.setTitle("Warning!");
            alertDialog.setMessage(R.string.install_tts);
            alertDialog.setPositiveButton("Install", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    launchTtsDataInstall();
                }
            });

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();

        }catch (Exception ae){
        }
	}
	
	/**
	 * Performs exactly one action for the code. Each fragment branch replaces whatever is in
	 * frameFragContainer and records the change on the back stack with no name, so Back returns to
	 * the previous screen.
	 */
	@Override
	public void onIntReceived(int code) {
		switch (code) {
			case 0:
				FragmentTransaction trans = fragmentManager.beginTransaction();
				trans.replace(R.id.frameFragContainer, new GeneralSettingsFragment());
				trans.addToBackStack(null);
				trans.commit();
				break;
			case 1:
				FragmentTransaction call_alert_trans = fragmentManager.beginTransaction();
				call_alert_trans.replace(R.id.frameFragContainer, new CallAlertSettingsFragment());
				call_alert_trans.addToBackStack(null);
				call_alert_trans.commit();
				break;
			case 2:
				FragmentTransaction sms_trans = fragmentManager.beginTransaction();
				sms_trans.replace(R.id.frameFragContainer, new SmsSettingsFragment());
				sms_trans.addToBackStack(null);
				sms_trans.commit();
				break;
			case 3:
				FragmentTransaction other_apps_alerts = fragmentManager.beginTransaction();
				other_apps_alerts.replace(R.id.frameFragContainer, new OtherAlertsFragment());
				other_apps_alerts.addToBackStack(null);
				other_apps_alerts.commit();
				break;
			case 4:
				FragmentTransaction voice_trans = fragmentManager.beginTransaction();
				voice_trans.replace(R.id.frameFragContainer, new VoiceSettingsFragment());
				voice_trans.addToBackStack(null);
				voice_trans.commit();
				
				break;
            case 5:
                FragmentTransaction contacts_trans = fragmentManager.beginTransaction();
                contacts_trans.replace(R.id.frameFragContainer, new ContactsSettingsFragment());
                contacts_trans.addToBackStack(null);
                contacts_trans.commit();

                break;
			case 6:

                FragmentTransaction diagnostics_frag = fragmentManager.beginTransaction();
                diagnostics_frag.replace(R.id.frameFragContainer, new DiagnosticsFragment());
                diagnostics_frag.addToBackStack(null);
                diagnostics_frag.commit();

                break;
            // Code 7 leaves the app for the link stored in app_link instead of changing fragments,
            // and so it is also left out of the ad count below.
            case 7:
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_link)));
                    startActivity(browserIntent);
                }catch (Exception ae){
                    Toast.makeText(TalkerUI.this, "This feature is not available in your phone", Toast.LENGTH_SHORT).show();
                }
                break;


			// Every code outside 0 to 7, such as the 10 sent from onCreate, lands on the home
			// menu.
			default:
                FragmentTransaction defaultTrans = fragmentManager.beginTransaction();
                defaultTrans.replace(R.id.frameFragContainer, HomeMenuFragment.newInstance());
                defaultTrans.addToBackStack(null);
                defaultTrans.commit();
				break;
		}

        // Free version: show a loaded interstitial every few navigations, preload one before that
        if(!CallerTalkerApp.getInstance().isPaidVersion() && code != 7){
            navigationCount ++;
            // With adInterval 8, positions 3, 4, 5 and 7 of each cycle show a ready ad and clear
            // the flag, and position 6 with no ad ready starts a preload. For example, count 3
            // shows the ad loaded at startup, count 6 loads the next, and count 7 shows it if it
            // has arrived. Positions 0 to 2 never show, so the next chance after that is count 11.
            if(navigationCount % adInterval >= 3 && interstitialLoaded){

                if(interstitialAd != null ){
                    interstitialAd.show();
                    interstitialLoaded = false;
                }

            }else if(navigationCount % adInterval == 6){
                loadInterstitial(false);
            }

        }
	}
	
	@Override
	protected void onActivityResult(int rq, int rc, Intent d){
		super.onActivityResult(rq, rc, d);
        // Only the TTS data check result is handled; results for other request codes are ignored.
        if(rq == MY_DATA_CHECK_CODE){
            // Any result but a pass offers the installer, and here Cancel closes the activity.
            if(rc != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS){
                AlertDialog.Builder alertDialog =  new AlertDialog.Builder(TalkerUI.this);
                alertDialog.setTitle("Warning!");
                alertDialog.setMessage(R.string.install_tts);
                alertDialog.setPositiveButton("Install", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchTtsDataInstall();
                    }
                });

                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.show();
            }
        }

	}
	
	@Override
    public void onBackPressed() {

		// The first back stack entry is the home menu added at creation, so Back pops only while a
		// screen sits above it. With one entry left it finishes the activity rather than leave the
		// container empty.
		if(fragmentManager.getBackStackEntryCount() > 1){
            fragmentManager.popBackStackImmediate();
		}else{
			this.finish();
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talker_main);

        analytics = FirebaseAnalytics.getInstance(this);
		
		fragmentManager = getFragmentManager();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            checkTtsData();
        }

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMain);
		setSupportActionBar(toolbar);

        AnalyticsTracker.getInstance(getApplicationContext(),
                AnalyticsTracker.TrackerType.APP_TRACKER).sendScreenView("Main Screen");
		
        // 10 matches no case, so the home menu is loaded through the default branch. A recreated
        // activity already has it in its restored back stack.
        if (savedInstanceState == null) {
            onIntReceived(10);
        }

        // The paid version hides the banner and never loads an interstitial. The free version
        // loads both here, after the home menu has already been counted as a navigation.
        AdView adView =  (AdView) findViewById(R.id.adView);
        if(!CallerTalkerApp.getInstance().isPaidVersion()){
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            loadInterstitial(false);
        }else{
            adView.setVisibility(View.GONE);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		
		// Opens another app's launch activity when that package is installed, otherwise its store
		// page. A failure is only logged, and the item is reported as handled either way.
		if (id == R.id.action_call_histrory) {
			
			try{
				Intent goIntent = getPackageManager().getLaunchIntentForPackage("com.pa.calllog.tracker");
				if (goIntent == null) {
					goIntent = new Intent(Intent.ACTION_VIEW);
					goIntent.setData(Uri.parse("market://details?id=com.pa.calllog.tracker"));
				}
				startActivity(goIntent);
			}catch(Exception e){
				Logger.log(e.getMessage());
			}
			
			return true;
		}
			
		return super.onOptionsItemSelected(item);
	}

	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
