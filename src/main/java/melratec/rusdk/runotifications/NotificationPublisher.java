package melratec.rusdk.runotifications;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the notification that Notifications.scheduleNotification put in the alarm's intent, when the
 * alarm fires. Declared as a receiver in the manifest.
 */
public class NotificationPublisher extends BroadcastReceiver {
	
	public static final String NOTIFICATION_TAG = "notification_tag";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String NOTIFICATION = "notification";
	
	@Override
	public void onReceive( Context context, Intent intent ) {
		Notification notification = intent.getParcelableExtra( NOTIFICATION );
		NotificationManagerCompat.from( context ).notify( intent.getStringExtra( NOTIFICATION_TAG ), intent.getIntExtra( NOTIFICATION_ID, 0 ), notification );
	}
}
