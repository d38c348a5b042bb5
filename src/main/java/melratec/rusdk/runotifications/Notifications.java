/*
 * Shows a notification now or after a delay, and cancels shown or scheduled ones.
 * scheduleNotification makes sure the channel exists and builds a notification that reopens the
 * calling activity. It then either posts it with strID as its tag or hands it to an
 * elapsed-realtime alarm that broadcasts it to NotificationPublisher. Scheduled alarms are keyed
 * by notificationIconID, so cancelNotification must get the same value to stop a pending one.
 */
package melratec.rusdk.runotifications;

import a1.b2.c3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import melratec.rusdk.ruinput.NotificationChannelFactory;

public class Notifications {
	
	/**
	 * Process-wide flag so the channel is registered at most once per process; it is set even
	 * below API 26, where no channel is made.
	 */
	private static boolean ms_bCreatedChannel = false;
	
    public static final String ANDROID_CHANNEL_ID = "com.melratec.rusdk.runotifications.LEADERBOARD";
    public static final String ANDROID_CHANNEL_NAME = "Leaderboard Notifications";
	
    /**
     * Shared by every notification; the tag strID tells them apart, so posting again with the same
     * tag replaces the earlier one.
     */
    public static final int NOTIFICATION_ID = 0;

	Notifications() {}
	
	public static void DebugLogInternal( String text ) {
		Log.i( "RuNotifications", "RuNotifications_Java::" + text );	
	}
	
	public static void cancelNotification( Activity activity, String strID, int notificationIconID ) {
		
		DebugLogInternal( "cancelNotification! ID: " + strID );
				
		Context context = activity.getApplicationContext();
		
		// Remove the shown notification
		NotificationManagerCompat.from( context ).cancel( strID, NOTIFICATION_ID );
		
		// Cancels the alarm by rebuilding an equal PendingIntent with the same component and
		// request code notificationIconID; extras are not compared, so none are added.
		Intent intent = new Intent( context, NotificationPublisher.class);

		int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationIconID, intent, flags);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		
	}
	
	public static void cancelAllNotifications( Activity activity ) {
		
		DebugLogInternal( "cancelAllNotifications!" );
		
		// Clears shown notifications only; alarms set by scheduleNotification still fire later.
		Context context = activity.getApplicationContext();
		
		// Remove all shown notifications
		NotificationManagerCompat.from( context ).cancelAll();
	}
	
	public static void scheduleNotification( Activity activity, String strID, String strTitle, String strText, String strIcon, int notificationIconID, long DelayInMillis ) {
		Context context = activity.getApplicationContext();
					
		// Runs before building, because on API 26 and later a notification on an unregistered
		// channel is not shown.
		createNotificationChannel(context);
		DebugLogInternal(c3.d4(1113) + strID + ", Delay: " + DelayInMillis + "ms, Info: " + strTitle + ", " + strText );
		DebugLogInternal("Notification must have a valid icon -> Check : " + strIcon );
		
		// Convert String -> resource ID -> Assume all icons are in @drawable
		int iconID = activity.getResources().getIdentifier(strIcon, "drawable", activity.getPackageName());
		
		// iconID is 0 when no drawable matches strIcon. Tapping reopens the caller's activity
		// class, and CLEAR_TOP with SINGLE_TOP reuses an instance already on top instead of
		// stacking a new one.
		Intent intent = new Intent( context, activity.getClass() );

		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
			             Intent.FLAG_ACTIVITY_SINGLE_TOP );

		int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		// Request code 0 is shared, so every notification's tap intent is the same PendingIntent,
		// updated in place by FLAG_UPDATE_CURRENT.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
		
		Notification notification = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID)
				.setSmallIcon( iconID )
				.setContentTitle( strTitle )
				.setContentText( strText )
				.setContentIntent( pendingIntent )
				.setStyle( new NotificationCompat.BigTextStyle()
						  .bigText( strText ) )
				.setAutoCancel( true )
				.setPriority( NotificationCompat.PRIORITY_DEFAULT ).build();
		
		// Pop immediately OR after time
		if ( DelayInMillis > 0 ) {
			// The alarm's broadcast carries the tag, id and built notification as extras; a later
			// schedule with the same notificationIconID matches this PendingIntent and replaces
			// its alarm.
			Intent notificationIntent = new Intent( context, NotificationPublisher.class );
			notificationIntent.putExtra( NotificationPublisher.NOTIFICATION_TAG, strID );
			notificationIntent.putExtra( NotificationPublisher.NOTIFICATION_ID, NOTIFICATION_ID );
			notificationIntent.putExtra( NotificationPublisher.NOTIFICATION, notification );
			PendingIntent intentPending = PendingIntent.getBroadcast( context, notificationIconID, notificationIntent, flags );
			// Elapsed realtime counts time in deep sleep and ignores wall-clock changes, and the
			// WAKEUP type wakes the device when due; for example, a delay of 60000 fires one
			// minute after this call.
			long FutureInMillis = SystemClock.elapsedRealtime() + DelayInMillis;
			AlarmManager alarmManager = ( AlarmManager )activity.getSystemService( Context.ALARM_SERVICE );
			
			alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, FutureInMillis, intentPending );
		}
		else {
			// A delay of zero or less posts right away.
			NotificationManagerCompat.from( context ).notify( strID, NOTIFICATION_ID, notification );
		}
	}
	
	private static void createNotificationChannel( Context context ) {
		
		if( !ms_bCreatedChannel ) {
			// Channels exist only from API 26; registering an existing id again updates the
			// channel instead of duplicating it.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel channel = NotificationChannelFactory.create( ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, importance );
				// Public visibility lets the full content appear on a locked screen.
				channel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );
						
				NotificationManager notificationManager = context.getSystemService( NotificationManager.class );
				notificationManager.createNotificationChannel( channel );
			}
			
			DebugLogInternal( "Created notification channel!" );
			DebugLogInternal( "To schedule, add this to the manifest! - <receiver android:name=\"melratec.rusdk.runotifications.NotificationPublisher\" />" );
								
			ms_bCreatedChannel = true;
		}
	}
}
