/*
 * Exercises the sharing flow under Robolectric against a set-up LLActivity. install registers fake
 * apps with send or view intent filters in the shadow package manager. share calls
 * LLSharingManagerShare with three callbacks that record into heard, expects a launch for result
 * with code 5200, and builds that LLSharingActivity from the launch intent. returnToGame then
 * hands the sharing activity's result code back to the game activity, which is when the share or
 * dismiss callback is expected to fire.
 */
package com.beldavel.LLSharingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;
import android.widget.TextView;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLSharingManagerTest {
    /**
     * Each callback appends its name and value, so a whole list such as "[open true, share ]"
     * checks both which callbacks ran and their order.
     */
    private final List<String> heard = new ArrayList<>();
    private LLActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
    }

    /**
     * Each fake app gets one component, packageName + ".Main", labelled with the bare package name
     * so grid labels can be compared with package names; a null dataType or scheme leaves that
     * part off the filter.
     */
    private void install(String packageName, String action, String dataType, String scheme) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = packageName;
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents only resolve to activities whose filter carries the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (dataType != null) filter.addDataType(dataType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A bad MIME type fails the test instead of registering a filter without a type.
            throw new AssertionError(e);
        }
        if (scheme != null) filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private ILLLibSetCallback callback(final String name) {
        return value -> heard.add(name + " " + value);
    }

    private LLSharingActivity share(byte[] text) {
        LLSharingManager.LLSharingManagerShare(callback("share"), callback("open"), callback("dismiss"), text, "https://game.link");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5200, started.requestCode);
        // The activity is built from the exact intent the manager launched, so it sees the text
        // and link extras.
        return Robolectric.buildActivity(LLSharingActivity.class, started.intent).setup().get();
    }

    private void returnToGame(LLSharingActivity sharing) {
        ShadowActivity shadowSharing = shadowOf(sharing);
        // Stands in for the sharing activity finishing: its result code, with no data, is
        // delivered to the game activity.
        shadowOf(activity).receiveResult(new Intent(activity, LLSharingActivity.class), shadowSharing.getResultCode(), null);
    }

    @Test
    public void gridOffersPermittedTargetsAndATapSharesThroughTheChosenApp() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms.app");
        install("com.sms.app", Intent.ACTION_SEND, "text/plain", null);
        install("com.whatsapp", Intent.ACTION_SEND, "text/plain", null);
        // com.unlisted.notes has the same send filter as the others but must not show in the grid.
        install("com.unlisted.notes", Intent.ACTION_SEND, "text/plain", null);

        LLSharingActivity sharing = share("Hello".getBytes(StandardCharsets.UTF_16));
        // open fires with true as soon as the sharing screen is launched, before any tap.
        assertEquals("[open true]", heard.toString());

        GridView grid = sharing.findViewById(R.id.gridView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView label = grid.getAdapter().getView(i, null, grid).findViewById(R.id.appNameText);
            labels.add(label.getText().toString());
        }
        // Labels are sorted because the adapter's order is not part of the check.
        labels.sort(null);
        assertEquals("[com.sms.app, com.whatsapp]", labels.toString());

        grid.performItemClick(null, 1, 1);
        Intent target = shadowOf(sharing).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, target.getAction());
        // The UTF-16 bytes come back as "Hello", then the platform line separator, then the link.
        assertEquals("Hello" + System.lineSeparator() + "https://game.link", target.getStringExtra(Intent.EXTRA_TEXT));
        // The chosen app reports cancel, yet share is still expected once the game gets its
        // result.
        shadowOf(sharing).receiveResult(target, Activity.RESULT_CANCELED, null);
        returnToGame(sharing);

        assertEquals("[open true, share ]", heard.toString());
    }

    @Test
    public void tappingTheBackgroundDismisses() {
        LLSharingActivity sharing = share("Hi".getBytes(StandardCharsets.UTF_16));
        sharing.findViewById(R.id.sharingBackground).performClick();
        returnToGame(sharing);

        assertEquals("[open true, dismiss ]", heard.toString());
    }

    @Test
    public void instagramLinkOpensTheAppWhenInstalledElseTheWebProfile() {
        LLSharingManager.LLSharingOpenInstagramLink("https://instagram.com/someone/");
        Intent web = shadowOf(activity).getNextStartedActivity();
        // With no app installed, the link falls back to a browser URL: https becomes http, the
        // trailing slash is dropped, and no package is set.
        assertEquals("http://instagram.com/someone", web.getDataString());
        assertNull(web.getPackage());

        // Once an Instagram package handles http views, the link is rewritten to the /_u/ path and
        // aimed at that package.
        install("com.instagram.android", Intent.ACTION_VIEW, null, "http");
        LLSharingManager.LLSharingOpenInstagramLink("https://instagram.com/someone/");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://instagram.com/_u/someone", app.getDataString());
        assertEquals("com.instagram.android", app.getPackage());
    }
}
