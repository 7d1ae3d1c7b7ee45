/*
 * Drives the plug-in managers the way a game would, printing what each one produces instead of
 * asserting it. Robolectric builds LLActivity first, and every later section calls one manager's
 * static methods against that activity. The sections, in order, cover: sharing through the sharing
 * screen's grid, promo links fetched twice from a local HTTPS server, alarm-based local
 * notifications, vibration and Fabric start-up, and Remote Config plus analytics events. Shadows
 * report what happened: started intents, scheduled alarms, posted notifications and captured log
 * lines.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.GridView;
import android.widget.TextView;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLFabricManager.LLFabricManager;
import com.beldavel.LLFirebaseManager.LLFirebaseManager;
import com.beldavel.LLNotificationManager.LLNotificationManager;
import com.beldavel.LLPromoFetchManager.LLPromoFetchManager;
import com.beldavel.LLSharingManager.LLSharingActivity;
import com.beldavel.LLSharingManager.LLSharingManager;
import com.beldavel.LLSharingManager.R;
import com.beldavel.LLVibrationManager.LLVibrationManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import promoserver.PromoConfigServer;

/**
 * Does the game's part: Android starts LLActivity, then the game's scripts call the plug-ins'
 * static methods with sample input. Each answer is printed. Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Set once at the start of game(); every helper below reads it through shadowOf, so no helper
     * may run before it is built.
     */
    private LLActivity activity;

    /**
     * Builds a callback that prints the received value in quotes under the given name, so the
     * printout shows which callback fired and in what order.
     */
    private static ILLLibSetCallback print(final String name) {
        return value -> System.out.println("  callback " + name + ": \"" + value + "\"");
    }

    /**
     * Walks Robolectric's captured log for one tag and prints only the messages beginning with
     * prefix, letting a section show just the lines it caused.
     */
    private static void printLogs(String tag, String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) System.out.println("  " + tag + ": " + item.msg);
        }
    }

    /**
     * Registers a fake activity "<package>.Main" labelled with its package name, so grid labels
     * print as package names. Its intent filter carries CATEGORY_DEFAULT because implicit intents
     * sent through startActivity only match filters that declare it. A null dataType or scheme
     * leaves that part out of the filter.
     */
    private void installApp(String packageName, String action, String dataType, String scheme) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = packageName;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (dataType != null) filter.addDataType(dataType);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Robolectric records started activities without launching them, so this takes the intent the
     * game activity last started for result and builds the sharing screen from it; each call
     * consumes the next queued intent.
     */
    private LLSharingActivity openedSharingScreen() {
        return Robolectric.buildActivity(LLSharingActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Hands the sharing screen's result code back to the game activity as an activity result, so
     * the same listener path runs as on a device.
     */
    private void backToGame(LLSharingActivity sharing) {
        shadowOf(activity).receiveResult(new Intent(activity, LLSharingActivity.class),
                shadowOf(sharing).getResultCode(), null);
    }

    /**
     * The promo fetch answers on another thread, so this polls up to 400 times with 25 ms sleeps,
     * about 10 seconds, and returns quietly on timeout. The count is cumulative over the whole
     * log: after the first request a second one must wait for 2, not 1.
     */
    private void waitForPromoResponse(int responses) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // Drains the main looper before counting, so work the fetcher posted back to the main
            // thread has run.
            shadowOf(Looper.getMainLooper()).idle();
            int received = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LLPromoFetchManager.TAG)) {
                if (item.msg.startsWith("ServerPromoConfig received")) received++;
            }
            if (received >= responses) return;
            Thread.sleep(25);
        }
    }

    @Test
    public void game() throws Exception {
        // setup() runs create, start and resume, so the activity is live before any manager is
        // called.
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();

        System.out.println("== Share (installed: an SMS app, WhatsApp, and a notes app that is not offered)");
        // The header printed above expects the SMS app and the messaging app in the grid and the
        // notes app left out.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        installApp("com.android.messaging", Intent.ACTION_SEND, "text/plain", null);
        installApp("com.whatsapp", Intent.ACTION_SEND, "text/plain", null);
        installApp("com.notes.app", Intent.ACTION_SEND, "text/plain", null);
        // This first share passes the message as UTF-16 bytes and the second one passes a String,
        // so both argument forms are exercised.
        LLSharingManager.LLSharingManagerShare(print("share"), print("open"), print("dismiss"),
                "I reached level 12!".getBytes(StandardCharsets.UTF_16), "https://example.com/game");
        LLSharingActivity sharing = openedSharingScreen();
        GridView grid = sharing.findViewById(R.id.gridView);
        // Builds each cell through the adapter directly instead of laying the grid out, then reads
        // the label the adapter set.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView label = grid.getAdapter().getView(i, null, grid).findViewById(R.id.appNameText);
            System.out.println("  grid cell " + i + ": " + label.getText());
        }
        // Clicks position 0 with a null view; the app the click launched is read from the sharing
        // activity's started intents.
        grid.performItemClick(null, 0, 0);
        Intent target = shadowOf(sharing).getNextStartedActivity();
        System.out.println("  tapped cell 0, started " + target.getComponent().getPackageName()
                + " with text: " + target.getStringExtra(Intent.EXTRA_TEXT).replace("\n", " / "));
        // Acts as if the chosen app returned RESULT_OK to the sharing screen; backToGame then
        // passes the sharing screen's own result on to the game.
        shadowOf(sharing).receiveResult(target, android.app.Activity.RESULT_OK, null);
        backToGame(sharing);

        LLSharingManager.LLSharingManagerShare(print("share"), print("open"), print("dismiss"),
                "Join me!", "https://example.com/game");
        sharing = openedSharingScreen();
        System.out.println("  tapped the background");
        // Tapping the background closes the screen without choosing an app, so only the dismiss
        // path runs here.
        sharing.findViewById(R.id.sharingBackground).performClick();
        backToGame(sharing);

        LLSharingManager.LLSharingOpenInstagramLink("https://instagram.com/someone/");
        // No installed activity is registered for this link, so the printout shows which data URI
        // the started intent carries instead.
        System.out.println("  Instagram link, no app: opened " + shadowOf(activity).getNextStartedActivity().getDataString());

        System.out.println("== Promo links from the stand-in server");
        // try-with-resources closes the server at the end of the section; the config is read as
        // UTF-8 from the example folder.
        try (PromoConfigServer server = new PromoConfigServer(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("example/promo_config.json")), StandardCharsets.UTF_8))) {
            // Every HttpsURLConnection created after this uses the server's client socket factory,
            // including the fetcher's.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
            LLPromoFetchManager.LLPromoFetcherLinksRequest(server.url());
            waitForPromoResponse(1);
            System.out.println("  active unit: " + LLPromoFetchManager.LLPromoFetcherActiveUnit());
            LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(0);
            System.out.println("  visited; active unit: " + LLPromoFetchManager.LLPromoFetcherActiveUnit());
            // A second request to the same URL; the "Data not modified" log lines printed next
            // show how the manager treated the reply.
            LLPromoFetchManager.LLPromoFetcherLinksRequest(server.url());
            waitForPromoResponse(2);
            printLogs(LLPromoFetchManager.TAG, "Data not modified");
            System.out.println("  requested again; active unit: " + LLPromoFetchManager.LLPromoFetcherActiveUnit());
            LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(0);
            // The quotes make an empty result visible in the printout.
            System.out.println("  visited; active unit: \"" + LLPromoFetchManager.LLPromoFetcherActiveUnit() + "\"");
        }

        System.out.println("== Local notifications");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Dates use the "MM/dd/yyyy HH:mm:ss" pattern; the first argument is the group key later
        // used for cancelling and the second is the notification's id.
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "a", "notification",
                "Come back!", "Your daily reward is ready", "12/31/2030 09:00:00");
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "b", "notification",
                "Still there?", "Energy is full", "12/31/2030 18:00:00");
        // This date does not fit the pattern, so the "Invalid date" log lines printed next should
        // come from this call.
        LLNotificationManager.LLNotificationManagerScheduleLocalNotification("daily", "c", "notification",
                "Never", "Bad date", "2026-12-31");
        printLogs("LLNotificationManager", "Invalid date");
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Trigger times print in the JVM's default time zone.
            System.out.println("  alarm set for " + new java.util.Date(alarm.getTriggerAtMs()));
        }
        // Fires only the earliest alarm; idling the main looper then lets the resulting
        // notification be posted before they are listed.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Cancels by group key; the remaining count shows what survived.
        LLNotificationManager.LLNotificationManagerCancelAllLocalNotificationWithKey("daily");
        System.out.println("  alarms left after cancelling \"daily\": " + alarms.getScheduledAlarms().size());

        System.out.println("== Vibration and Fabric");
        LLVibrationManager.LLVibrationManagerPlayVibration(300, 128, false);
        // The vibrator shadow reports the length of the last vibration requested.
        System.out.println("  device vibrating for " + shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds() + " ms");
        LLFabricManager.LLFabricManagerInit(true);
        printLogs("Fabric", "");

        System.out.println("== Firebase (remote config from example/remote_config.json)");
        // Points the FirebaseRemoteConfig in use at the JSON file; the property is cleared at the
        // end so nothing later reads it.
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, "example/remote_config.json");
        // Consent is set before init; the test suite shows that events logged without consent are
        // dropped.
        LLFirebaseManager.LLFirebaseSetUserConsent(true);
        LLFirebaseManager.LLFirebaseInit(3600, false, print("config fetched"));
        LLFirebaseManager.LLFirebaseFetchInstanceId(print("instance id"));
        // Runs the callbacks posted to the main thread, which is why their printout appears only
        // after this point.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  int level: " + LLFirebaseManager.LLFirebaseGetRemoteConfigInt("level", 1));
        // The same key read as int and as float; the test suite shows the int getter truncating,
        // for example 2.9 to 2.
        System.out.println("  float level: " + LLFirebaseManager.LLFirebaseGetRemoteConfigFloat("level", 1f));
        System.out.println("  string welcome_text: " + LLFirebaseManager.LLFirebaseFetchRemoteConfigString("welcome_text", "Hello"));
        System.out.println("  bool sale_enabled: " + LLFirebaseManager.LLFirebaseFetchRemoteConfigBool("sale_enabled", false));
        // "lives" is not in the fetched config, so the given default comes back.
        System.out.println("  int lives (not fetched, default 5): " + LLFirebaseManager.LLFirebaseGetRemoteConfigInt("lives", 5));
        LLFirebaseManager.LLFirebaseLogPurchase("gems_100", 0.99, "USD");
        LLFirebaseManager.LLFirebaseLogEvent("level_start");
        LLFirebaseManager.LLFirebaseLogEventInt("score", 4200);
        LLFirebaseManager.LLFirebaseLogEventParams("level_end", "{\"level\":12,\"result\":\"win\"}");
        // Malformed params; the test suite shows no event is logged for such a call.
        LLFirebaseManager.LLFirebaseLogEventParams("broken", "{\"level\":");
        printLogs("FirebaseAnalytics", "");
        System.clearProperty(FirebaseRemoteConfig.SOURCE_PROPERTY);
    }
}
