/*
 * Wraps the NotificationChannel constructor so callers get a channel from an id, a display name
 * and an importance level.
 */
package melratec.rusdk.ruinput;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {

	public static NotificationChannel create(String channelId, CharSequence channelName, int importance) {
		return new NotificationChannel(channelId, channelName, importance);
	}

}
