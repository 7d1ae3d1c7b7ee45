/*
 * Schedules local notifications as exact AlarmManager broadcasts aimed back at this class, which
 * is also the BroadcastReceiver that builds and posts them. Scheduling packs the id, icon name,
 * title, text and package name into intent extras. Each alarm's integer id is saved in preferences
 * under a caller-chosen key, so a single call can cancel every alarm under that key. The static
 * entry points use a singleton that reads the current activity from LLActivity, so scheduling and
 * cancelling need that activity to exist; onReceive relies only on the context the system passes
 * in.
 */
package com.beldavel.LLNotificationManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LLNotificationManager extends BroadcastReceiver {

    private static final String TAG = "LLNotificationManager";
    private static final boolean TEST = false;
    private static LLNotificationManager instanceTest;

    private static final String NOTIFICATION_ID = "com.beldavel.LLNotificationManager.EXTRA_ID";
    private static final String NOTIFICATION_ICON = "com.beldavel.LLNotificationManager.EXTRA_ICON";
    private static final String NOTIFICATION_TITLE = "com.beldavel.LLNotificationManager.EXTRA_TITLE";
    private static final String NOTIFICATION_TEXT = "com.beldavel.LLNotificationManager.EXTRA_TEXT";
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    private static final String DEFAULT_ICON_RES_TYPE = "drawable";

    private static final String NOTIFICATION_APP_BUNDLE_ID = "com.beldavel.LLNotificationManager.EXTRA_APP_BUNDLE_ID";

    private Object _activity;

    private String _preferencesPrefix = "";
    /**
     * Builds the prefix lazily, so a key "daily" is stored under "LLNotificationManager.daily".
     */
    private String getPreferencesPrefix() {
        if(_preferencesPrefix.isEmpty()) {
            _preferencesPrefix = LLNotificationManager.class.getSimpleName() + ".";
        }
        return _preferencesPrefix;
    }

    //region Singleton

    private static LLNotificationManager getInstance() {
        return Singleton.getInstance();
    }

    private static class Singleton {
        private final static LLNotificationManager instance = new LLNotificationManager();

        private static LLNotificationManager getInstance() {

            return instance;
        }
    }

    //endregion

    public LLNotificationManager() {
        //Create for use scheduled notification automatically when run
        LLCustomDebug.logDebug(TAG, "Start LLNotificationManager");
    }

    public LLNotificationManager(Activity activity) {
        // The activity argument is not used
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        int id = extras.getInt(NOTIFICATION_ID, 0);
        String icon = extras.getString(NOTIFICATION_ICON, "");
        String title = extras.getString(NOTIFICATION_TITLE, "");
        String text = extras.getString(NOTIFICATION_TEXT, "");
        String appBundleId = extras.getString(NOTIFICATION_APP_BUNDLE_ID);

        if(appBundleId == null) {
            return;
        }

        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(appBundleId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one launch
        // PendingIntent, which is updated in place; tapping opens the app's launcher activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The icon is looked up by name among drawables, so "ic_notify" resolves to the drawable
        // of that name. A missing icon gives 0, and the notification is then not shown at all,
        // only logged.
        int iconId = context.getResources().getIdentifier(icon, DEFAULT_ICON_RES_TYPE, context.getPackageName());
        if (iconId != 0) {
            notificationBuilder.setSmallIcon(iconId);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = notificationBuilder.build();
            // Posting again with the same id replaces the notification already shown.
            notificationManager.notify(id, notification);
            LLCustomDebug.logDebug(TAG, "Show notification with id " + String.valueOf(id));
        } else {
            LLCustomDebug.logDebug(TAG,
                    String.format("Failed show notification with id %s. Icon not found in resource path: /%s/%s",
                            String.valueOf(id), DEFAULT_ICON_RES_TYPE, icon));
        }
    }

    /**
     * The date string is parsed in the device's default locale and time zone as month/day/year
     * followed by 24-hour time. On a parse error nothing is scheduled or stored. The id is
     * combined with the date string, so one id can be scheduled at several dates.
     */
    private void scheduleLocalNotification(String key, String id, String icon,
                                           String title, String message, String dateString) {

        Date date;
        try {
            final DateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            date = formatter.parse(dateString);
        } catch (ParseException ex) {
            LLCustomDebug.logDebug(TAG, "Invalid date: " + dateString + ". Expected format: " + DATE_FORMAT);
            return;
        }

        LLCustomDebug.logDebug(TAG, "Set local notification for " + dateString +
                ", with key - " + key + ", and id - " + id);

        LLLocalNotification notif = new LLLocalNotification(id + dateString, icon, title, message, date);
        setLocalNotification(notif, date);

        Activity activity = getCurrentActivity();
        Set<String> setIDs = LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>());
        // The alarm is set before the id is saved; the set ignores an id that is already stored.
        setIDs.add(String.valueOf(notif.getId()));
        LLCustomPreferences.putStringSet(activity, getPreferencesPrefix() + key, setIDs);
    }

    /**
     * The rebuilt intent has no extras, but PendingIntent matching ignores extras, so the same
     * component and request code are enough to find each alarm set by setLocalNotification. An
     * unknown key yields an empty set, and then only the empty preference is removed.
     */
    private void cancelLocalNotifications(String key) {
        Activity activity = getCurrentActivity();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        Intent theIntent = new Intent(getCurrentActivity(), LLNotificationManager.class);

        Set<String> setIDs = LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>());
        for(String id : setIDs) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, Integer.valueOf(id), theIntent, 0);
            alarmManager.cancel(pendingIntent);
            LLCustomDebug.logDebug(TAG, "Cancel notification pendingIntent: " + pendingIntent.toString());
        }

        LLCustomPreferences.remove(activity, getPreferencesPrefix() + key);

        LLCustomDebug.logDebug(TAG, "Local notifications with 'key' has been canceled. Key: " + key);
    }

    private Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    private void setLocalNotification(LLLocalNotification notification, Date scheduleNotificationDate) {

        Activity activity = getCurrentActivity();

        Bundle bundle = new Bundle();
        bundle.putInt(NOTIFICATION_ID, notification.getId());

        String appBundleId = activity.getPackageName();
        bundle.putString(NOTIFICATION_APP_BUNDLE_ID, appBundleId);

        bundle.putString(NOTIFICATION_ICON, notification.getIconName());
        bundle.putString(NOTIFICATION_TEXT, notification.getText());
        bundle.putString(NOTIFICATION_TITLE, notification.getTitle());

        Intent intent = new Intent(activity, LLNotificationManager.class);
        intent.putExtras(bundle);

        // The alarm's request code is the notification id. The same id is stored under the key
        // below so cancelling can rebuild a matching PendingIntent. FLAG_UPDATE_CURRENT puts the
        // new title and text into a PendingIntent already set for the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notification.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, plain set may be delayed or batched, so setExact is used to fire at the
        // given time. RTC_WAKEUP uses wall clock time and wakes the device; a time already past
        // fires at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduleNotificationDate.getTime(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleNotificationDate.getTime(), pendingIntent);
        }

        LLCustomDebug.logDebug(TAG,
                "PendingIntent has been setted: " + pendingIntent.toString() + " with notification id: " + notification.getId());
    }

    //region Public methods

    public static void LLNotificationManagerScheduleLocalNotification(String key, String id, String icon,
                                                                      String title, String message, String date) {

        getInstance().scheduleLocalNotification(key, id, icon, title, message, date);
    }

    public static void LLNotificationManagerCancelAllLocalNotificationWithKey(String key) {

        getInstance().cancelLocalNotifications(key);
    }

    //endregion
}
