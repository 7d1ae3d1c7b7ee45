/*
 * Wraps Firebase Analytics and Remote Config behind static entry points that all go through one
 * lazily created instance. LLFirebaseInit must run first: it creates the analytics and remote
 * config clients, applies any consent stored earlier, and starts an asynchronous fetch that
 * activates new values and then notifies the caller. Until it runs, the log methods do nothing and
 * the remote config getters return the caller's default. Each getter also registers its default in
 * one shared map, so the defaults built up from every earlier lookup are pushed to Remote Config
 * on each call. Instance id lookup runs on its own and retries until it succeeds.
 */
package com.beldavel.LLFirebaseManager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LLFirebaseManager {

    private static final String TAG = LLFirebaseManager.class.getSimpleName();
    private static final int MILLIS_TO_NEXT_TRY_FETCH_ID = 10_000;

    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig firebaseRemoteConfig;

    private boolean isRemoteConfigDidFetched;
    /**
     * Stays false until setConsent is called, so analytics collection is off by default when
     * initialize applies it.
     */
    private boolean userConsent;

    /**
     * Holds every key and default seen by the getters, because setDefaults is given the whole map
     * each time and would otherwise drop the defaults of earlier keys.
     */
    private Map<String, Object> remoteSettingsDefaultValues;

    private LLFirebaseManager() {
        LLCustomDebug.logDebug(TAG, "Create LLFirebaseManager");
        remoteSettingsDefaultValues = new HashMap<>();
    }

    /**
     * Developer mode and a cache expiration of zero in debug make every fetch go to the server;
     * otherwise cacheExpiration, in seconds, lets Remote Config reuse cached values. The callback
     * fires with 1 only after a successful fetch has been activated; a failed fetch is only logged
     * and the callback never runs.
     */
    private void initialize(final long cacheExpiration, final boolean isDebug,
                            ILLLibSetCallback configDidFetchCallback) {

        LLCustomDebug.logDebug(TAG, "Initialize with debug: " + isDebug
            + ", token: " + FirebaseInstanceId.getInstance().getToken());

        firebaseAnalytics = FirebaseAnalytics.getInstance(getCurrentActivity());
        // Consent given before init applies here; later changes are applied by setConsent.
        firebaseAnalytics.setAnalyticsCollectionEnabled(userConsent);

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(isDebug)
                .build();
        // Settings are applied before fetch so that the debug mode is in effect for this request.
        firebaseRemoteConfig.setConfigSettings(configSettings);

        final long fetchCacheExpiration = isDebug ? 0 : cacheExpiration;

        final BeldaVelCallbackProxy configDidFetch = new BeldaVelCallbackProxy(configDidFetchCallback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        firebaseRemoteConfig.fetch(fetchCacheExpiration)
                .addOnCompleteListener(getCurrentActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            LLCustomDebug.logDebug(TAG, "Remote config fetching successful");
                            isRemoteConfigDidFetched = true;
                            // Activating before the callback means code run from the callback
                            // already reads the new values.
                            firebaseRemoteConfig.activateFetched();
                            configDidFetch.OnCallback(1);
                        }
                    }
                }).addOnFailureListener(getCurrentActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                LLCustomDebug.logDebug(TAG, "Remote config fetching failed : " + e);
            }
        });
    }

    /**
     * A null callback makes this a no-op. The listener is tied to the current activity, and each
     * failed attempt schedules a complete new call 10 seconds later, with no limit on attempts.
     * The callback gets the id, or an empty string if the result is null.
     */
    private void fetchInstanceId(final ILLLibSetCallback instanceIdDidFetchCallback) {
        if (instanceIdDidFetchCallback != null) {

            LLCustomDebug.logDebug(TAG, "Try fetch InstanceId");

            // The Handler binds to the calling thread's Looper, so the retry runs on the thread
            // that started the fetch.
            final Handler handler = new Handler();
            final BeldaVelCallbackProxy instanceIdDidFetch = new BeldaVelCallbackProxy(instanceIdDidFetchCallback,
                    BeldaVelCallbackProxy.HandlerMode.SaveThread);

            FirebaseAnalytics.getInstance(getCurrentActivity())
                    .getAppInstanceId()
                    .addOnCompleteListener(getCurrentActivity(),
                            new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (task.isSuccessful()) {
                                        LLCustomDebug.logDebug(TAG, "InstanceId did fetched: " + task.getResult());
                                        instanceIdDidFetch.OnCallback(task.getResult() != null ?
                                                task.getResult() : "");
                                    }
                                    else {
                                        // Retry after a delay until the id is available
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                fetchInstanceId(instanceIdDidFetchCallback);
                                            }
                                        }, MILLIS_TO_NEXT_TRY_FETCH_ID);
                                    }
                                }
                            });
        }
    }

    /**
     * Sends the standard purchase event with VALUE and CURRENCY, plus the product id under a
     * custom "ProductId" parameter. Nothing is logged before initialization.
     */
    private void logPurchase(String productId, double revenue, String currency) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString("ProductId", productId);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
        }
    }

    private void logEvent(String name) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent(name, bundle);
        }
    }

    private void logEvent(String name, int value) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(FirebaseAnalytics.Param.VALUE, value);
            firebaseAnalytics.logEvent(name, bundle);
        }
    }

    /**
     * Turns a flat JSON object into string event parameters, for example {"level":3,"mode":"hard"}
     * gives level="3" and mode="hard". Unparseable JSON logs a message and drops the event
     * entirely rather than sending it without parameters.
     */
    private void logEventParams(String name, String jsonValues) {

        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();

            HashMap<String, String> values;
            try {
                values = jsonToMap(jsonValues);
            } catch (JSONException e) {
                LLCustomDebug.logDebug(TAG, "logEventParams: Error on json reading for : " + name);
                return;
            }

            for (Map.Entry<String, String> entry : values.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }

            LLCustomDebug.logDebug(TAG, "logEvent: " + name);
            firebaseAnalytics.logEvent(name, bundle);
        }
    }

    private static HashMap<String, String> jsonToMap(String json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject jObject = new JSONObject(json);
        Iterator<?> keys = jObject.keys();

        while( keys.hasNext() ) {
            String key = (String)keys.next();
            // getString coerces numbers and booleans to their text form, so every parameter is
            // sent as a string.
            String value = jObject.getString(key);
            map.put(key, value);

        }
        return map;
    }

    //region RemoteConfig

    private double getRemoteConfigDouble(String key, double defaultValue) {

        // Backs both the int and the float public getters; without initialization the caller's
        // default comes straight back.
        double result = defaultValue;

        if(firebaseRemoteConfig != null) {
            remoteSettingsDefaultValues.put(key, defaultValue);
            firebaseRemoteConfig.setDefaults(remoteSettingsDefaultValues);
            // Returns the activated remote value if there is one; otherwise it returns the default
            // just registered.
            result = firebaseRemoteConfig.getDouble(key);

            LLCustomDebug.logDebug(TAG, "Get RemoteConfig key : " + key + ", value : " + result);
        }
        else {
            LLCustomDebug.logDebug(TAG, "Firebase is not initialized");
        }
        return result;
    }

    private String getRemoteConfigString(String key, String defaultValue) {

        // A null default is replaced by an empty string before it is stored in the defaults map.
        if(defaultValue == null) {
            defaultValue = "";
        }

        String result = defaultValue;

        if(firebaseRemoteConfig != null) {
            remoteSettingsDefaultValues.put(key, defaultValue);
            firebaseRemoteConfig.setDefaults(remoteSettingsDefaultValues);
            result = firebaseRemoteConfig.getString(key);

            LLCustomDebug.logDebug(TAG, "Get RemoteConfig key : " + key + ", result : " + result);
        }
        else {
            LLCustomDebug.logDebug(TAG, "Firebase is not initialized");
        }
        return result;
    }

    private Boolean getRemoteConfigBool(String key, Boolean defaultValue) {

        Boolean result = defaultValue;

        if(firebaseRemoteConfig != null) {
            remoteSettingsDefaultValues.put(key, defaultValue);
            firebaseRemoteConfig.setDefaults(remoteSettingsDefaultValues);
            result = firebaseRemoteConfig.getBoolean(key);

            LLCustomDebug.logDebug(TAG, "Get RemoteConfig key : " + key + ", value : " + result);
        }
        else {
            LLCustomDebug.logDebug(TAG, "Firebase is not initialized");
        }
        return result;
    }

    private byte[] getRemoteConfigByteArray(String key, byte[] defaultValue) {

        byte[] result = defaultValue;

        if(firebaseRemoteConfig != null) {
            remoteSettingsDefaultValues.put(key, defaultValue);
            firebaseRemoteConfig.setDefaults(remoteSettingsDefaultValues);
            result = firebaseRemoteConfig.getByteArray(key);

            LLCustomDebug.logDebug(TAG, "Get RemoteConfig byte[] with key : " + key);
        }
        else {
            LLCustomDebug.logDebug(TAG, "Firebase is not initialized");
        }
        return result;
    }

    //endregion

    private void setConsent(boolean consent) {
        LLCustomDebug.logDebug(TAG, "Set user consent : " + consent);
        userConsent = consent;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(consent);
        }
    }

    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    //region Singleton

    private static LLFirebaseManager getInstance() {
        return Singleton.getInstance();
    }

    private static class Singleton {
        private final static LLFirebaseManager instance = new LLFirebaseManager();

        private static LLFirebaseManager getInstance() {

            return instance;
        }
    }

    //endregion

    //region Public methods

    public static void LLFirebaseInit(long cacheExpiration, boolean isDebug,
                                      ILLLibSetCallback configDidFetchCallback) {
        getInstance().initialize(cacheExpiration, isDebug, configDidFetchCallback);
    }

    public static void LLFirebaseSetUserConsent(boolean consent) {
        getInstance().setConsent(consent);
    }

    public static void LLFirebaseFetchInstanceId(ILLLibSetCallback instanceIdDidFetchCallback) {
        getInstance().fetchInstanceId(instanceIdDidFetchCallback);
    }

    public static void LLFirebaseLogPurchase(String productId, double revenue, String currency) {
        getInstance().logPurchase(productId, revenue, currency);
    }

    public static void LLFirebaseLogEvent(String name) {
        getInstance().logEvent(name);
    }

    public static void LLFirebaseLogEventInt(String name, int value) {
        getInstance().logEvent(name, value);
    }

    public static void LLFirebaseLogEventParams(String name, String values) {
        getInstance().logEventParams(name, values);
    }

    /**
     * The cast truncates toward zero, so a remote value of 2.9 returns 2 and -2.9 returns -2.
     */
    public static int LLFirebaseGetRemoteConfigInt(String key, int defaultValue) {
        return (int) getInstance().getRemoteConfigDouble(key, defaultValue);
    }

    public static float LLFirebaseGetRemoteConfigFloat(String key, float defaultValue) {
        return (float) getInstance().getRemoteConfigDouble(key, defaultValue);
    }

    public static byte[] LLFirebaseFetchRemoteByteArray(String key, byte[] defaultValue) {
        return getInstance().getRemoteConfigByteArray(key, defaultValue);
    }

    public static boolean LLFirebaseFetchRemoteConfigBool(String key, boolean defaultValue) {
        return getInstance().getRemoteConfigBool(key, defaultValue);
    }

    public static String LLFirebaseFetchRemoteConfigString(String key, String defaultValue) {
        return getInstance().getRemoteConfigString(key, defaultValue);
    }

    //endregion
}
