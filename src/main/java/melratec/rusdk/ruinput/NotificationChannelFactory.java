package melratec.rusdk.ruinput;

import android.app.NotificationChannel;

/**
 * Wraps the NotificationChannel constructor, which exists only from API 26.
 */
public final class NotificationChannelFactory {

	public static NotificationChannel create(String RuAndroidChannelID, CharSequence RuAndroidChannelName, int RuNotificationImportanceDefault) {
		return new NotificationChannel(RuAndroidChannelID, RuAndroidChannelName, RuNotificationImportanceDefault);
	}

}
