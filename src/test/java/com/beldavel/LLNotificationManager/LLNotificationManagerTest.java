/*
 * Tests local notifications scheduled as RTC_WAKEUP alarms. The first test schedules three
 * notifications: one is rejected for its bad date, and one with an unknown icon name is scheduled
 * but posts nothing when it fires. It then checks that the earliest alarm has the parsed time and
 * that cancelling one key leaves another key's alarm. The second test shows that rescheduling the
 * same key, id and date replaces the earlier alarm, so the new text is shown.
 */
package com.beldavel.LLNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLNotificationManagerTest {

    @Test
    public void schedulesFiresAndCancelsByKey() throws Exception {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));

        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "a", "notification",
                "Come back", "Your reward is ready", "12/31/2030 09:00:00");
        // The icon name matches no resource, yet this call still adds an alarm: three calls leave
        // two alarms, because only the bad date is refused.
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "b", "no_such_icon",
                "Unseen", "No icon", "12/31/2030 10:00:00");
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "c", "notification",
                "Bad", "date", "2026-12-31");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The expected time is parsed with the same pattern in the default time zone, so the check
        // holds in any zone.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("12/31/2030 09:00:00").getTime(),
                first.getTriggerAtMs());
        // RTC_WAKEUP means wall-clock time that wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());

        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            alarms.fireAlarm(alarm);
        }
        // Firing only queues the receiver's work; idling the main looper lets the notifications be
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one notification appears, so the alarm for the unknown icon posted nothing.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your reward is ready", shown.extras.getString(Notification.EXTRA_TEXT));

        // A "weekly" notification reuses id "a", yet it survives cancelling "daily", so the key,
        // not the id alone, decides what is cancelled.
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("weekly", "a", "notification",
                "Weekly", "Stays", "01/07/2031 09:00:00");
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "d", "notification",
                "Later", "Cancelled", "12/31/2030 11:00:00");
        LLNotificationManager.LLNotificationManagerCancelAllLocalNotificationWithKey("daily");
        // Only the weekly alarm is left, and its trigger time is checked next.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("01/07/2031 09:00:00").getTime(),
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void reschedulingTheSameIdAndDateShowsTheNewText() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "a", "notification",
                "Old title", "Old text", "12/31/2030 09:00:00");
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "a", "notification",
                "New title", "New text", "12/31/2030 09:00:00");
        // The second call with the same key, id and date replaces the first alarm instead of
        // adding another.
        assertEquals(1, alarms.getScheduledAlarms().size());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("New title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New text", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
