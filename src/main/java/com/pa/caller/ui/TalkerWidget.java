/*
 * Draws a home-screen widget of up to four toggle buttons, each showing an on or off image for one
 * setting kept in Prefs. updateWidget works out from the widget's minimum width how many buttons
 * to show and paints their state. It gives each visible button a broadcast back to this provider
 * that carries that button's item id. onReceive flips the setting for that id and redraws every
 * instance. onUpdate and onAppWidgetOptionsChanged redraw when the system asks or the widget is
 * resized.
 */
package com.pa.caller.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.pa.caller.donate.R;
import com.pa.caller.util.Logger;
import com.pa.caller.util.Prefs;

public class TalkerWidget extends AppWidgetProvider {
	
	/**
	 * Order matters: a narrow widget keeps buttons from the front of this array and hides the
	 * rest.
	 */
	private int[] buttonIds = 	{ R.id.btnWidget, 
                                    R.id.btnWidgetCall, 
                                    R.id.btnWidgetSMS,
                                    R.id.btnWidgetBattery};
	
	// Number of buttons that fit into the given widget width
	private int computeWidgetCount(int width){
		// Integer division after a 30 unit allowance: width 40 gives 1, 110 gives 2 and 250 gives
		// 4. Width 0 gives 0 and hides every button. A width of 320 or more gives 5 or more, and
		// the drawing loop stops at the four buttons.
		return (width + 30)/70;
	}
	
	/**
	 * Sets the button's image from its setting and returns the item id that onReceive maps back to
	 * that setting, 100 to 103. A button outside the switch gets 0, which onReceive does not
	 * toggle.
	 */
	private int updateButtonState(Context context,RemoteViews views, int buttonId){
		int itemId = 0;
		switch (buttonId) {
			case R.id.btnWidget:
				if(Prefs.isTalkerEnabled(context)){
					views.setImageViewResource(R.id.btnWidget, R.drawable.widget_all_on);
				}else{
					views.setImageViewResource(R.id.btnWidget, R.drawable.widget_all_off);
				}
				itemId = 100;
				break;
				
			case R.id.btnWidgetCall:
				if(Prefs.isCallAlertEnabled(context)){
					views.setImageViewResource(R.id.btnWidgetCall, R.drawable.widget_call_on);
				}else{
					views.setImageViewResource(R.id.btnWidgetCall, R.drawable.widget_call_off);
				}
				itemId = 101;
				break;
				
			case R.id.btnWidgetSMS:
				if(Prefs.isSmsModeEnabled(context)){
					views.setImageViewResource(R.id.btnWidgetSMS, R.drawable.widget_sms_on);
				}else{
					views.setImageViewResource(R.id.btnWidgetSMS, R.drawable.widget_sms_off);
				}
				itemId = 102;
				break;
			case R.id.btnWidgetBattery:
				if(Prefs.isBatteryAlerts(context)){
					views.setImageViewResource(R.id.btnWidgetBattery, R.drawable.widget_battery_on);
				}else{
					views.setImageViewResource(R.id.btnWidgetBattery, R.drawable.widget_battery_off);
				}
				itemId = 103;
				break;

		
		}
		
		return itemId;
	}

    private void updateWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId, Bundle newOptions){
        final Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minimumWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        int widgetCount = computeWidgetCount(minimumWidth);
        Logger.log("Widget count :" + widgetCount + " size " + minimumWidth);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_talker);

        // Index i is hidden once it reaches widgetCount, so a count of 2 shows the master and call
        // buttons and hides SMS and battery.
        for(int i=0; i < buttonIds.length; i++){

            if (i >= widgetCount) {
                views.setInt(buttonIds[i], "setVisibility", View.GONE);

            }else{
                views.setInt(buttonIds[i], "setVisibility", View.VISIBLE);

                int itemId = updateButtonState(context,views,buttonIds[i]);
                Intent intent = new Intent(context, TalkerWidget.class);
                intent.setAction("action_talker");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);
                intent.putExtra("toggle_talker_status", true);
                intent.putExtra("item_id", itemId);

                // The item id doubles as the request code because PendingIntents that differ only
                // in extras count as the same one. Without it, FLAG_UPDATE_CURRENT would let the
                // last button's extras overwrite the others.
                PendingIntent btnPendingIntent = PendingIntent.getBroadcast(context, itemId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(buttonIds[i], btnPendingIntent);
            }
        }

        // Instruct the widget manager to update the widget
        if(appWidgetId >= 0){
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }else{
            // A negative id redraws every instance of this provider through its component name
            // instead of a single widget.
            ComponentName thisWidget = new ComponentName(context, TalkerWidget.class);
            appWidgetManager.updateAppWidget(thisWidget, views);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {

        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		// The base class routes the standard widget broadcasts to onUpdate and the other
		// callbacks; the custom action is handled only below.
		super.onReceive(context, intent);
		String action = intent.getAction();

		if(action != null && action.equals("action_talker")){
			boolean isToggleStatus = intent.getBooleanExtra("toggle_talker_status", false);
			int itemId = intent.getIntExtra("item_id", 0);
			
			// A missing item id reads as 0 and toggles nothing, but every widget is still redrawn
			// below.
			if(isToggleStatus && itemId > 0){

				if(itemId == 100){
					if(Prefs.isTalkerEnabled(context)){
						Prefs.setTalkerEnabled(context, false);
					}else{
						Prefs.setTalkerEnabled(context, true);
					}
				}else if(itemId == 102){
					if(Prefs.isSmsModeEnabled(context)){
						Prefs.setSmsModeEnabled(context, false);
					}else{
						Prefs.setSmsModeEnabled(context, true);
					}
				}else if(itemId == 101){
					if(Prefs.isCallAlertEnabled(context)){
						Prefs.setCallAlertEnabled(context, false);
					}else{
						Prefs.setCallAlertEnabled(context, true);
					}
				}else if(itemId == 103){
					if(Prefs.isBatteryAlerts(context)){
						Prefs.setBatteryAlerts(context, false);
					}else{
						Prefs.setBatteryAlerts(context, true);
					}
				}
                else if(itemId == 104){
                    if(Prefs.isOtherAppsAlerts(context)){
                        Prefs.setOtherAppsAlerts(context, false);
                    }else{
                        Prefs.setOtherAppsAlerts(context, true);
                    }
                }

			}

			// All instances are redrawn because they all show the same shared settings.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TalkerWidget.class));

			for(int appWidgetId : appWidgetIds){
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidget(context, appWidgetManager, appWidgetId, options);
            }
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		for(int appWidgetId : appWidgetIds){
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
		}
	}

}
