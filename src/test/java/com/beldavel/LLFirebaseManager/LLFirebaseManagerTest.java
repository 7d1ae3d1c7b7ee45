/*
 * Tests LLFirebaseManager against a FirebaseRemoteConfig whose values come from a JSON file named
 * by a system property. The tests cover the typed getters and their defaults, whether analytics
 * events are logged depending on consent (read back from the "FirebaseAnalytics" log), and the
 * instance ID callback. setUp builds an LLActivity before each test; tearDown clears the property
 * so no later test reads a deleted temp file.
 */
package com.beldavel.LLFirebaseManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLFirebaseManagerTest {
    /**
     * Collects every callback value in arrival order.
     */
    private final List<Object> heard = new ArrayList<>();
    private final ILLLibSetCallback callback = value -> heard.add(value);

    @Before
    public void setUp() {
        Robolectric.buildActivity(LLActivity.class).setup();
    }

    @After
    public void tearDown() {
        System.clearProperty(FirebaseRemoteConfig.SOURCE_PROPERTY);
    }

    /**
     * Returns the logged analytics messages in order, one per event that was actually logged.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void initActivatesFetchedValuesAndGettersFallBackToDefaults() throws Exception {
        // The temp file is deleted when the JVM exits.
        File source = File.createTempFile("remote_config", ".json");
        source.deleteOnExit();
        // "level" is stored as a number while "sale" is the string "true"; the getters below show
        // how each is converted.
        Files.write(source.toPath(), "{\"level\":2.9,\"title\":\"Winter\",\"sale\":\"true\",\"blob\":\"abc\"}"
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.SOURCE_PROPERTY, source.getPath());

        LLFirebaseManager.LLFirebaseSetUserConsent(true);
        LLFirebaseManager.LLFirebaseInit(3600, false, callback);
        // The init callback is posted to the main looper, so it has not run until the looper
        // idles; it delivers 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1]", heard.toString());

        // The int getter truncates 2.9 to 2, while the float getter keeps 2.9.
        assertEquals(2, LLFirebaseManager.LLFirebaseGetRemoteConfigInt("level", 7));
        assertEquals(2.9f, LLFirebaseManager.LLFirebaseGetRemoteConfigFloat("level", 7f), 0f);
        assertEquals("Winter", LLFirebaseManager.LLFirebaseFetchRemoteConfigString("title", "Summer"));
        assertTrue(LLFirebaseManager.LLFirebaseFetchRemoteConfigBool("sale", false));
        // The byte-array getter returns the string value's UTF-8 bytes.
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8),
                LLFirebaseManager.LLFirebaseFetchRemoteByteArray("blob", new byte[0]));

        // Keys missing from the file return the default given by the caller.
        assertEquals(7, LLFirebaseManager.LLFirebaseGetRemoteConfigInt("lives", 7));
        assertEquals("Summer", LLFirebaseManager.LLFirebaseFetchRemoteConfigString("season", "Summer"));
        // A null default for a missing string comes back as an empty string, never as null.
        assertEquals("", LLFirebaseManager.LLFirebaseFetchRemoteConfigString("season", null));
        assertFalse(LLFirebaseManager.LLFirebaseFetchRemoteConfigBool("music", false));
    }

    @Test
    public void eventsAreLoggedWithTheirValuesOnlyWithConsent() {
        LLFirebaseManager.LLFirebaseSetUserConsent(false);
        // Init runs without consent, so the event that follows produces no log line.
        LLFirebaseManager.LLFirebaseInit(3600, true, callback);
        LLFirebaseManager.LLFirebaseLogEvent("dropped");
        assertEquals("[]", events().toString());

        LLFirebaseManager.LLFirebaseSetUserConsent(true);
        // Init is called again after consent is granted.
        LLFirebaseManager.LLFirebaseInit(3600, true, callback);
        LLFirebaseManager.LLFirebaseLogEventParams("lvl", "{\"level\":3}");
        // Params that fail to parse log nothing; "broken" is missing from the expected list.
        LLFirebaseManager.LLFirebaseLogEventParams("broken", "{\"level\":");
        // The purchase is logged as "ecommerce_purchase" with ProductId, currency and value
        // parameters.
        LLFirebaseManager.LLFirebaseLogPurchase("gems_100", 0.99, "USD");
        LLFirebaseManager.LLFirebaseLogEvent("start");
        // A single int is logged under the parameter name "value".
        LLFirebaseManager.LLFirebaseLogEventInt("score", 42);
        // Withdrawing consent drops "withdrawn"; granting it again resumes logging without another
        // init.
        LLFirebaseManager.LLFirebaseSetUserConsent(false);
        LLFirebaseManager.LLFirebaseLogEvent("withdrawn");
        LLFirebaseManager.LLFirebaseSetUserConsent(true);
        LLFirebaseManager.LLFirebaseLogEvent("granted");

        assertEquals("[Logging event: lvl {level=3}, "
                + "Logging event: ecommerce_purchase {ProductId=gems_100, currency=USD, value=0.99}, "
                + "Logging event: start {}, Logging event: score {value=42}, Logging event: granted {}]",
                events().toString());
    }

    @Test
    public void fetchInstanceIdCallsBackTheAppInstanceId() {
        LLFirebaseManager.LLFirebaseFetchInstanceId(callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, heard.size());
        // The instance ID is 32 lowercase hex characters, and this test calls neither init nor the
        // consent setter beforehand.
        assertTrue(((String) heard.get(0)).matches("[0-9a-f]{32}"));
    }
}
