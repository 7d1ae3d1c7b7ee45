/*
 * Keeps a queue of promo units that the user has not yet opened; the queue is fed from the server
 * config and served one unit at a time as JSON. LLPromoFetcherLinksRequest starts a request
 * carrying the stored version. On a non-null result, handleServerPromoConfig raises the stored
 * version and rebuilds the queue, skipping units already marked visited in preferences.
 * LLPromoFetcherActiveUnit describes the queue head without removing it.
 * LLPromoFetcherVisitActiveUnit with the Opened ordinal removes the head and records the visit, so
 * the same unit keeps coming back until it is opened.
 */
package com.beldavel.LLPromoFetchManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONObject;

public class LLPromoFetchManager {
    private static LLPromoFetchManager instanceTest = null;
    public static final String TAG = "LLPromoFetchManager";
    private static final String CURRENT_VERSION_PROMO_KEY = "CURRENT_VERSION";
    private static final String PART_URL_INSTAGRAM = "instagram";
    private static final boolean TEST = false;

    public static LLPromoFetchManager getInstance() {
        return Singleton.getInstance();
    }

    /**
     * Every preferences and PackageManager call goes through this activity, so
     * LLActivity.selfInstance must be set before any of them run.
     */
    public Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    /**
     * Namespaces keys; for example, "CURRENT_VERSION" becomes
     * "LLPromoFetchManager.CURRENT_VERSION".
     */
    public String getBundlePreferencesKey(String key) {
        return TAG + "." + key;
    }

    /**
     * Returns 0 until a config has been handled, so the first request sends If-Match "0".
     */
    private int getCurrentVersionPromo() {
        return LLCustomPreferences.getInt(getCurrentActivity(),
                getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY),
                0);
    }

    private void setCurrentVersionPromo(int value) {
        LLCustomPreferences.putInt(getCurrentActivity(), getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY), value);
    }

    /**
     * Keeps the order of the server's promoUnit list; the head is the unit described and opened
     * next.
     */
    private Queue<LLServerPromoUnit> _activePromoUnits; //очередь активных

    /**
     * The activity argument is ignored; this constructor only delegates to the no-argument one.
     */
    public LLPromoFetchManager(Activity activity) {
        this();
    }

    public LLPromoFetchManager() {
        LLCustomDebug.logDebug(TAG, "Start LLPromoFetchManager");
        _activePromoUnits = new LinkedList<>();
    }

    /**
     * Runs asynchronously, and the queue is not touched until the result arrives; a null result
     * leaves the previous queue in place.
     */
    private void fetcherLinksRequest(String serverUrlPath) {
        LLPromoConfigRequestTask requestTask = new LLPromoConfigRequestTask().setCompliteListener(new LLPromoConfigRequestTask.ICompleteListener() {
            @Override
            public void onComplete(LLServerPromoConfig result) {
                LLCustomDebug.logDebug(TAG, "ServerPromoConfig received: " + result);
                if (result != null)
                    handleServerPromoConfig(result);
            }
        });

        requestTask.execute(serverUrlPath, String.valueOf(getCurrentVersionPromo()));
    }

    /**
     * Holder class: the instance is created through class initialization the first time
     * getInstance touches it.
     */
    private static class Singleton {
        private static final LLPromoFetchManager instance = new LLPromoFetchManager();

        private static LLPromoFetchManager getInstance() {
            return instance;
        }
    }

    /**
     * Holds only the JSON key names that activeUnit writes.
     */
    private class LLPromoFetcherUnit {
        final static String FIELD_PROMO_URL = "promoURL";
        final static String FIELD_PROMO_TYPE = "promoType";
    }

    /**
     * The ordinals are the ints handed to callers: Like is 0 and Comment is 1.
     */
    private enum LLPromoType {
        Like,
        Comment
    }

    /**
     * Callers pass these ordinals: Opened is 0 and Skipped is 1.
     */
    private enum LLPromoVisitType {
        Opened,
        Skipped
    }

    /**
     * Returns "" for an empty queue; otherwise it returns something like
     * {"promoURL":"...","promoType":1} for a comment unit. If choosing fails, the exception is
     * logged and any keys already put are still returned.
     */
    private String activeUnit() {
        LLServerPromoUnit serverPromoUnit = _activePromoUnits.peek();

        String json = "";
        if (serverPromoUnit == null) return json;
        JSONObject jsonObject = new JSONObject();

        try {
            String promoURL = choosePromoURL(serverPromoUnit);
            jsonObject.put(LLPromoFetcherUnit.FIELD_PROMO_URL, promoURL);

            int promoType = choosePromoType(serverPromoUnit);
            jsonObject.put(LLPromoFetcherUnit.FIELD_PROMO_TYPE, promoType);
        } catch (Exception ex) {
            LLCustomDebug.logDebug(TAG, "Error: " + ex);
        }

        json = jsonObject.toString();
        if (json == null) {
            json = "";
        }

        return json;
    }

    private void visitActiveUnit(int visitType) {
        // Only Opened on a non-empty queue has an effect; Skipped or any other int leaves the head
        // in place.
        if (visitType != LLPromoVisitType.Opened.ordinal() || _activePromoUnits.isEmpty()) return;

        LLServerPromoUnit serverPromoUnit = _activePromoUnits.poll();
        // Marks the unit visited under its URL-pair key, so later configs skip it.
        LLCustomPreferences.putBoolean(getCurrentActivity(), collectPreferencesKeyForPromoUnit(serverPromoUnit), true);
        LLCustomDebug.logDebug(TAG, "Visit PromoUnit - " + serverPromoUnit);
    }

    private void handleServerPromoConfig(LLServerPromoConfig serverPromoConfig) {
        // The version only moves up. With 3 stored, a server version of 5 stores 5, while a server
        // version of 2 keeps 3.
        if (getCurrentVersionPromo() < serverPromoConfig.version) setCurrentVersionPromo(serverPromoConfig.version);

        // Clearing first makes the queue follow the latest config, even when that config has no
        // units.
        _activePromoUnits.clear();

        if (serverPromoConfig.promoUnit == null) return;

        for (LLServerPromoUnit serverPromoUnit : serverPromoConfig.promoUnit) {
            if (serverPromoUnit == null) continue;

            // Units whose URL pair was recorded as visited are dropped; two unvisited units with
            // the same URLs are both queued.
            boolean isVisit = LLCustomPreferences.getBoolean(getCurrentActivity(),
                    collectPreferencesKeyForPromoUnit(serverPromoUnit),
                    false);

            if (!isVisit) {
                _activePromoUnits.add(serverPromoUnit);
                LLCustomDebug.logDebug(TAG, "Add PromoUnit to active: " + serverPromoUnit);
            }
        }

        if (_activePromoUnits.isEmpty()) {
            LLCustomDebug.logDebug(TAG, "No active PromoUnits.");
        }
    }

    /**
     * Choice order: a browser URL containing "instagram" wins outright; otherwise the app URL, if
     * at least one activity resolves it; otherwise a non-empty browser URL; otherwise "".
     */
    private String choosePromoURL(LLServerPromoUnit serverPromoUnit) {
        if (serverPromoUnit.urlBrowser != null && serverPromoUnit.urlBrowser.contains(PART_URL_INSTAGRAM)) {
            return serverPromoUnit.urlBrowser;
        }

        String promoURL = "";
        boolean isIntentSafe = false;
        if (serverPromoUnit.urlApp != null && !serverPromoUnit.urlApp.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serverPromoUnit.urlApp));
            PackageManager packageManager = getCurrentActivity().getPackageManager();
            // MATCH_DEFAULT_ONLY counts only activities declaring the default category, which is
            // what an implicit ACTION_VIEW needs.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (activities.size() > 0) {
                isIntentSafe = true;
            } else {
                isIntentSafe = false;
            }
        }

        if (isIntentSafe) {
            promoURL = serverPromoUnit.urlApp;
        } else {
            if (serverPromoUnit.urlBrowser != null && !serverPromoUnit.urlBrowser.isEmpty()) {
                promoURL = serverPromoUnit.urlBrowser;
            }
        }

        return promoURL;
    }

    /**
     * "comment" maps to 1 and "like" maps to 0; any other non-null string keeps the default 0.
     */
    private int choosePromoType(LLServerPromoUnit serverPromoUnit) {
        int type = 0;//default like
        switch (serverPromoUnit.promoType) {
            case LLServerPromoUnit.PROMO_TYPE_COMMENT:
                type = LLPromoType.Comment.ordinal();
                break;
            case LLServerPromoUnit.PROMO_TYPE_LIKE:
                type = LLPromoType.Like.ordinal();
                break;
        }
        return type;
    }

    private String collectPreferencesKeyForPromoUnit(LLServerPromoUnit serverPromoUnit) {
        // String concatenation turns a null URL into "null"; for example, app "x" with no browser
        // URL gives "LLPromoFetchManager.x||null".
        return getBundlePreferencesKey(serverPromoUnit.urlApp + "||" + serverPromoUnit.urlBrowser);
    }

    /**
     * The static entry points delegate to the singleton, creating it on first use.
     */
    public static void LLPromoFetcherLinksRequest(String serverUrlPath) {
        LLPromoFetchManager.getInstance().fetcherLinksRequest(serverUrlPath);
    }

    public static String LLPromoFetcherActiveUnit() {
        return LLPromoFetchManager.getInstance().activeUnit();
    }

    public static void LLPromoFetcherVisitActiveUnit(int visitType) {
        LLPromoFetchManager.getInstance().visitActiveUnit(visitType);
    }
}
