/*
 * Handles C2DM broadcasts: a registration result hands the new registration id to the player
 * object, and a pushed message becomes a status-bar notification. The notification follows the
 * vibrate and ringtone choices saved in BoydAccountPrefsFile, the same file BoydDroid reads for
 * the opt-in, and tapping it opens BoydDroid, which clears all notifications.
 */
package com.calnelix.android.boydDroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;

public class C2DMReceiver extends BroadcastReceiver {
	private static final String TAG = "BoydDroid C2DMReciever";
	  
    @Override
    public void onReceive(Context context, Intent intent) {
            // Any other action is ignored.
            if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                    handleRegistration(context, intent);
                    
            } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                    handleMessage(context, intent);
            }
    }

    private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id"); 
		// Error and unregistered results are checked first and change nothing; only a result with
		// neither extra and with a registration id reaches updatePushID.
		if (intent.getStringExtra("error") != null) {
		    // Registration failed, should try again later.
		} else if (intent.getStringExtra("unregistered") != null) {
		    // unregistration done, new messages from the authorized sender will be rejected
		} else if (registration != null) {
			// save this registration id
			BoydDroidApplication app = (BoydDroidApplication)context.getApplicationContext();
		
    		app.getPlayer().updatePushID(registration);
		
		} else {
			// Unknown error
		}
	}

    /**
     * The message extra becomes both the ticker and the body text; the title is fixed.
     */
    private void handleMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message"); 
        
        BoydDroidApplication app = (BoydDroidApplication)context.getApplicationContext();
        
        // prep for notification
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        int icon = R.drawable.button_bircle;
        CharSequence tickerText = message;
        long when = System.currentTimeMillis();
        
        Notification notification = new Notification(icon, tickerText, when);
        
        // get user settings
        SharedPreferences settings = app.getSharedPreferences("BoydAccountPrefsFile", Context.MODE_PRIVATE);
        
        // vibration
        if (settings.getBoolean("notifications_vibrate", true)) {
        	// Vibration is on unless the player turned it off, since the default here is true.
        	Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        	v.vibrate(400);
        }
      
        // sound
        if (!settings.contains("notifications_ringtone")) {
        	notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            String str = settings.getString("notifications_ringtone", "");
            if (!str.isEmpty()) {
            	notification.sound = Uri.parse(str);
            }
        }
        
        // light
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        
        // message contents
        CharSequence contentTitle = "B Connected Mobile";
        CharSequence contentText = message;
        Intent notificationIntent = new Intent().setClassName("com.calnelix.android.boydDroid", "com.calnelix.android.boydDroid.BoydDroid");
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // The fixed id of 1 means each new push replaces the previous notification instead of
        // adding another.
        mNotificationManager.notify(1, notification);
    }
}
