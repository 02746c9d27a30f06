/*
 * Handles Google Cloud Messaging callbacks for the sender id in Config. An incoming message's text
 * is rebroadcast with action DISPLAY_MESSAGE_ACTION under the "gcm" extra. The same text is also
 * shown as a system notification that opens uDroveLoadManagementHomeActivity. Registration stores
 * the new registration id through SessionManager and, like unregistration, shows a status message
 * through the application object.
 */
package com.mobile.udrove.u;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.gcm.Config;
import com.mobile.udrove.util.SessionManager;

public class GCMIntentService extends GCMBaseIntentService{

	private static final String TAG = "GCMIntentService";
	private SessionManager session;
	private uDroveApplication droveApplication = null;
	
	public GCMIntentService() {
		// The library registers the device under this sender id, so onRegistered later receives a
		// registration id tied to it.
		super(Config.GOOGLE_SENDER_ID); 
	}

	@Override
	protected void onError(Context ctx, String sError) {
		
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		// The text is read from the Config.EXTRA_MESSAGE extra; a push without that extra passes
		// null on to both the broadcast and the notification.
		String message = intent.getStringExtra(Config.EXTRA_MESSAGE);
		
		sendGCMIntent(ctx, message);
	}
	
	
	private void sendGCMIntent(Context ctx, String message){
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(Config.DISPLAY_MESSAGE_ACTION);
	    broadcastIntent.putExtra("gcm", message);
	    ctx.sendBroadcast(broadcastIntent);
	    
	    generateNotification(ctx,message);
	}

	@Override
	protected void onRegistered(Context ctx, String regId) {
		session = new SessionManager(getApplicationContext());
		session.createRegistrationId(regId);
		
		if (droveApplication == null) {
			// The application object is cast once and cached, so both registration callbacks reuse
			// it.
			droveApplication = (uDroveApplication) getApplicationContext();
		}
		droveApplication.displayMessageOnScreen(ctx, "Your device registred with GCM");
	}

	@Override
	protected void onUnregistered(Context ctx, String regId) {
		if (droveApplication == null) {
			droveApplication = (uDroveApplication) getApplicationContext();
		}
		droveApplication.displayMessageOnScreen(ctx, "Your device is unregistred with GCM");
	}
	
	
		 /**
	     * Issues a notification to inform the user that server has sent a message.
	     */
	    @SuppressWarnings("deprecation")
		private static void generateNotification(Context context, String message) {
	        long when = System.currentTimeMillis();
	        NotificationManager notificationManager = (NotificationManager)
	                context.getSystemService(Context.NOTIFICATION_SERVICE);
	       
	        	Intent notificationIntent = new Intent(context, uDroveLoadManagementHomeActivity.class);
	        	 // The PUSHNOTIFICATION extra lets the home activity tell that it was opened from
	        	 // this notification.
	        	 notificationIntent.putExtra("PUSHNOTIFICATION", "UDROVENOTIFICATION");
	             // set intent so it does not start a new activity
	             notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
	             // Request code 0 and flags 0 mean every notification shares one PendingIntent for
	             // the same target.
	             PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	             
	             String title = context.getString(R.string.app_name);
	             Notification notification = new Notification.Builder(context)
	             .setContentTitle(title)
	             .setContentText(message)
	             .setSmallIcon(R.drawable.notification_icon)
	             .setContentIntent(pIntent).build();
	             notification.setLatestEventInfo(context, title, message, pIntent);
	             //Set the notification to auto-cancel. This means that the notification will disappear after the user 
		          //clicks it.
		          
		          notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        	//Set the notification to play a sound.
		          notification.defaults |= Notification.DEFAULT_SOUND;
		        		//Set the notification to vibrate.
		          notification.defaults |= Notification.DEFAULT_VIBRATE;
		          // Every notification is posted with id 0, so each one replaces the last and only
		          // the latest message stays visible.
		          notificationManager.notify(0, notification);

	    }
	
	

}
