/*
 * Tests Notifications.scheduleNotification and the cancel calls on a Robolectric activity,
 * checking the shown notifications, their channel and the alarms set for later ones. A zero delay
 * should post at once; a positive delay should set an alarm whose PendingIntent, once sent,
 * reaches NotificationPublisher and posts the stored notification. Each test starts with the
 * channel flag cleared.
 */
package melratec.rusdk.runotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private Activity m_activity;
	private NotificationManager m_manager;
	private ShadowNotificationManager m_shown;
	private ShadowAlarmManager m_alarms;

	@Before
	public void setUp() {
		// The flag lives as long as the process; each test starts as a new one.
		ReflectionHelpers.setStaticField(Notifications.class, "ms_bCreatedChannel", false);
		m_activity = Robolectric.buildActivity(Activity.class).setup().get();
		m_manager = m_activity.getSystemService(NotificationManager.class);
		m_shown = shadowOf(m_manager);
		m_alarms = shadowOf((AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Title and text are built from the id so assertShown can check them; "game_icon" must exist
	 * as a drawable, and code is the value that decides which pending alarm a later schedule
	 * replaces.
	 */
	private void schedule(String id, long delay, int code) {
		Notifications.scheduleNotification(m_activity, id, "Title " + id, "Text " + id, "game_icon", code, delay);
	}

	private void fireAlarm() throws Exception {
		// Sending the PendingIntent only queues the broadcast, so the main looper is idled to
		// deliver it to NotificationPublisher before the test looks for the notification.
		m_alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertShown(String id) {
		// Notifications are found by the id string as tag plus the shared NOTIFICATION_ID, so each
		// id string is a separate notification.
		Notification n = m_shown.getNotification(id, Notifications.NOTIFICATION_ID);
		assertNotNull(id + " shown", n);
		assertEquals("Title " + id, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text " + id, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		int icon = m_activity.getResources().getIdentifier("game_icon", "drawable", m_activity.getPackageName());
		// Checking the icon resolved to a real resource keeps the next comparison from passing as
		// 0 against 0.
		assertTrue(icon != 0);
		assertEquals(icon, n.getSmallIcon().getResId());
		assertEquals(Notifications.ANDROID_CHANNEL_ID, n.getChannelId());
	}

	@Test
	public void postsAtOnceOnItsChannelAndReturnsToTheActivity() {
		schedule("a", 0, 1);

		assertShown("a");
		Notification n = m_shown.getNotification("a", Notifications.NOTIFICATION_ID);
		assertEquals(Activity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// A zero delay posts directly and leaves no alarm behind.
		assertNull(m_alarms.peekNextScheduledAlarm());
		NotificationChannel channel = m_manager.getNotificationChannel(Notifications.ANDROID_CHANNEL_ID);
		assertEquals(Notifications.ANDROID_CHANNEL_NAME, channel.getName().toString());
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
	}

	@Test
	public void schedulesAnAlarmThatThePublisherPosts() throws Exception {
		schedule("a", 0, 1);
		schedule("b", 60000, 2);

		assertEquals(1, m_shown.getAllNotifications().size());
		ShadowAlarmManager.ScheduledAlarm alarm = m_alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// Exact equality holds because Robolectric's clock does not advance between scheduling and
		// this check.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);

		fireAlarm();
		assertShown("a");
		assertShown("b");
	}

	@Test
	public void schedulingAgainWithTheSameCodeReplacesThePendingOne() throws Exception {
		schedule("b", 60000, 2);
		schedule("d", 30000, 2);

		// Two schedules with code 2 leave a single alarm, and firing it shows d, not b, so the
		// later call's notification replaces the earlier pending one.
		assertEquals(1, m_alarms.getScheduledAlarms().size());
		fireAlarm();
		assertNull(m_shown.getNotification("b", Notifications.NOTIFICATION_ID));
		assertShown("d");
	}

	@Test
	public void cancelRemovesTheShownOneAndItsAlarm() {
		schedule("a", 0, 1);
		schedule("b", 0, 2);
		// Here b is both shown at once and pending under code 2, so the cancel below must remove
		// the shown notification and the alarm together while leaving a.
		schedule("b", 60000, 2);

		Notifications.cancelNotification(m_activity, "b", 2);

		assertNull(m_shown.getNotification("b", Notifications.NOTIFICATION_ID));
		assertShown("a");
		assertTrue(m_alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void cancelAllRemovesEveryShownOne() {
		schedule("a", 0, 1);
		schedule("b", 0, 2);

		Notifications.cancelAllNotifications(m_activity);

		assertTrue(m_shown.getAllNotifications().isEmpty());
	}
}
