/*
 * Runs one promo scenario once per manager class, loading the class by name and calling its static
 * methods by reflection. It requests the config and waits for the response log, reads the active
 * unit as JSON and marks units visited. It then requests again and checks the "Data not modified"
 * log. Next it registers an app for the custom scheme, which switches the active unit's URL, and
 * finally visits the last unit until nothing is left. The manager's name also serves as the log
 * tag that is counted.
 */
package com.beldavel.LLPromoFetchManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import promoserver.PromoConfigServer;

/**
 * Both promo managers, LLPromoFetchManager and the older LLPromoFetcher, against the stand-in
 * server: they share the three calls' names and behaviour, each with its own preference keys.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LLPromoFetchersTest {
    /**
     * The priority-1 unit is reported with promoType 1 and the priority-2 unit with 0 in the
     * assertions below.
     */
    static final String CONFIG = "{\"id\":\"promo\",\"bundleId\":\"com.beldavel\",\"version\":3,\"promoUnit\":["
            + "{\"priority\":1,\"promoType\":\"comment\",\"urlBrowser\":\"https://instagram.com/beldavel/\",\"urlApp\":\"instagram://user\"},"
            + "{\"priority\":2,\"promoType\":\"like\",\"urlBrowser\":\"https://example.com/beldavel\",\"urlApp\":\"promoapp://page/1\"}]}";

    private final String tag;
    private final Class<?> manager;

    public LLPromoFetchersTest(String name) throws ClassNotFoundException {
        tag = name;
        // Builds the class name as com.beldavel.<name>.<name>; the same name is the log tag
        // counted in logged().
        manager = Class.forName("com.beldavel." + name + "." + name);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The name="{0}" label names each run after its manager.
        return Arrays.asList(new Object[] {"LLPromoFetchManager"}, new Object[] {"LLPromoFetcher"});
    }

    private Object call(String method, Object... args) throws Exception {
        // Matches by method name alone and invokes with a null receiver, so the method must be
        // static; arguments such as Integer 1 are unboxed for int parameters.
        for (Method m : manager.getMethods()) {
            if (m.getName().equals(method)) return m.invoke(null, args);
        }
        throw new NoSuchMethodException(method);
    }

    private int logged(String prefix) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) count++;
        }
        return count;
    }

    private void request(String url, int responses) throws Exception {
        call("LLPromoFetcherLinksRequest", url);
        // Sleeps before idling so the response has time to arrive. The count is cumulative, and
        // the exact-count assertion after the loop fails on a missing or extra response.
        for (int i = 0; i < 400 && logged("ServerPromoConfig received") < responses; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(responses, logged("ServerPromoConfig received"));
    }

    private JSONObject activeUnit() throws Exception {
        // Re-parses the active unit's JSON string on each call, so every read reflects the current
        // state.
        return new JSONObject((String) call("LLPromoFetcherActiveUnit"));
    }

    @Test
    public void queuesUnvisitedUnitsAndKeepsVisitedOnesOutAfterA304() throws Exception {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        try (PromoConfigServer server = new PromoConfigServer(CONFIG)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());

            request(server.url(), 1);
            assertEquals("https://instagram.com/beldavel/", activeUnit().getString("promoURL"));
            assertEquals(1, activeUnit().getInt("promoType"));

            // Visiting with 1 leaves the first unit active; visiting with 0 moves on to the
            // second.
            call("LLPromoFetcherVisitActiveUnit", 1);
            assertEquals(1, activeUnit().getInt("promoType"));
            call("LLPromoFetcherVisitActiveUnit", 0);
            assertEquals("https://example.com/beldavel", activeUnit().getString("promoURL"));
            assertEquals(0, activeUnit().getInt("promoType"));

            request(server.url(), 2);
            // One "Data not modified" line is logged for the second request, and the visited first
            // unit stays out of the queue.
            assertEquals(1, logged("Data not modified"));
            assertEquals("https://example.com/beldavel", activeUnit().getString("promoURL"));

            ComponentName app = new ComponentName("promo.app", "promo.app.Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("promoapp");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
            // Once an activity handles the "promoapp" scheme, the same unit reports its app URL
            // instead of its browser URL, without a new request.
            assertEquals("promoapp://page/1", activeUnit().getString("promoURL"));

            call("LLPromoFetcherVisitActiveUnit", 0);
            // After the last unit is visited, the call returns an empty string instead of JSON, so
            // it is compared raw.
            assertEquals("", call("LLPromoFetcherActiveUnit"));
        }
    }
}
