/*
 * Checks that starting MainActivity schedules a daily repeating alarm aimed at ComicNotification,
 * and that the receiver posts nothing on its first broadcast but posts the reminder on the second.
 * The intent saved in the alarm's PendingIntent is delivered by hand twice, so the order of the
 * two onReceive calls is what the test depends on.
 */
package com.ixnelia.comicmemescarttonmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixnelia.comicmemescarttonmaker.uttils.ComicNotification;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    @Test
    public void dailyReminderSkipsOnceAfterUseThenPosts() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Reads the alarm that setup() scheduled; if none was scheduled this is null and the next
        // line throws instead of failing an assertion.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ComicNotification.class.getName(), broadcast.getComponent().getClassName());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // First delivery after the activity opened: nothing may be posted, and the skip state must
        // read false afterwards so the next delivery posts.
        new ComicNotification().onReceive(app, broadcast);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertFalse(ViewUtils.isNotificationSkipped());

        new ComicNotification().onReceive(app, broadcast);
        // The receiver must post under id 101; with any other id this returns null and the next
        // line throws.
        Notification notification = shadowOf(manager).getNotification(101);
        assertEquals("default", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        // Tapping the notification must open MainActivity, checked through the intent saved in its
        // PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
