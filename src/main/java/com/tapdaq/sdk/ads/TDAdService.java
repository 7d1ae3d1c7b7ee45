/*
 * Serves the cross-promotion ads kept in per-placement queues. It picks an interstitial creative
 * by device orientation, starts the activity that shows it, hands out native ads, and loads and
 * shows a grid of "more apps" ads. A queue manager, a listener handler and an optional stats
 * manager are injected through setters after construction. The load, display and native-ad methods
 * read them, so they must be set before ads are loaded or shown. A local broadcast receiver is
 * registered in the constructor and removed in destroy; it turns events sent back from the display
 * activities into listener callbacks. The more-apps load tracks outstanding image loads in two
 * shared counters and reports once, when the pending count reaches zero.
 */
package com.tapdaq.sdk.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMInterstitialActivity;
import com.tapdaq.sdk.TMMoreAppsActivity;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.TMVideoInterstitialActivity;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ValidationLog;
import com.tapdaq.sdk.analytics.TMFrequencyTracker;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.analytics.TMAdSize;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;
import com.tapdaq.sdk.moreapps.TMMoreAppsListener;
import com.tapdaq.sdk.queues.TMAdQueue;
import com.tapdaq.sdk.queues.TMQueueManager;
import com.tapdaq.sdk.storage.TMCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TDAdService {

    /**
     * Action that the local receiver listens for. Broadcasts with this action carry "action",
     * "value" and "type" string extras.
     */
    public static final String TD_EVENTS = "TAPDAQ_ADS";
    /**
     * Key under which interstitial listeners are looked up and interstitial events are dispatched
     * in the listener handler.
     */
    public static final String TD_INTERSTITIAL_EVENT = "Tapdaq_Interstitial";

    /**
     * Must be set before any interstitial is displayed or any interstitial broadcast arrives,
     * because those paths call it directly; destroy clears it.
     */
    private TMListenerHandler mListenerHandler;
    /**
     * Optional: each use is guarded by a null check, so without it no ad-request stats are sent.
     */
    private TMStatsManager mStatsManager;
    /**
     * Source of all ad queues, looked up by placement tag plus creative type name.
     */
    private TMQueueManager mQueueManager;

    /**
     * Created once per instance, so destroy unregisters the same receiver object that the
     * constructor registered.
     */
    private final BroadcastReceiver mReceiver = new ServiceReceiver();
    /**
     * Set by showMoreAds and cleared right after its didClose callback runs, so each display is
     * reported closed at most once.
     */
    private TMMoreAppsListener mMoreAppsListener;

    public TDAdService(Context context) {
        // Only broadcasts with the TD_EVENTS action reach ServiceReceiver, and the registration
        // lasts until destroy is called.
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver,
                new IntentFilter(TD_EVENTS));
    }

    /**
     * Unregisters the receiver and drops the listener handler; interstitial display and broadcasts
     * rely on that handler, so the instance should not be used for them afterwards.
     */
    public void destroy(Context context) {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
        }

        mListenerHandler = null;
    }

    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender supplies three string extras; only action and type decide which branch
            // runs.
            String action = intent.getStringExtra("action");
            String jsonMessage = intent.getStringExtra("value");
            String type = intent.getStringExtra("type");

            // Handle Tapdaq Ads
            if (action.startsWith("on") && type.equalsIgnoreCase(TMAdType.getString(TMAdType.INTERSTITIAL))) {
                // Any interstitial event whose action starts with "on" is forwarded unchanged to
                // the listeners registered under TD_INTERSTITIAL_EVENT.
                mListenerHandler.handleEvent(context, action, TD_INTERSTITIAL_EVENT, null);
            } else if (type.equalsIgnoreCase("MoreApps") && action.equalsIgnoreCase("onClose") && TDAdService.this.mMoreAppsListener != null) {
                // The more-apps close callback is posted to the main looper, so didClose runs on
                // the UI thread; the listener is cleared inside the runnable, after it has been
                // notified.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        TDAdService.this.mMoreAppsListener.didClose();
                        TDAdService.this.mMoreAppsListener = null;
                    }
                });
            }
        }
    }

    public void setStatsManager(TMStatsManager mStatsManager) {
        this.mStatsManager = mStatsManager;
    }

    public void setListener(TMListenerHandler mListenerHandler) {
        this.mListenerHandler = mListenerHandler;
    }

    public void setQueueManager(TMQueueManager mQueueManager) {
        this.mQueueManager = mQueueManager;
    }

    public void displayInterstitialForPlacementTag(final Activity context, TapdaqConfig config, final String pTag) {

        TLog.debug("Display Cross Promo Ad");
        // Without an activity nothing is shown and no listener event fires.
        if (!ValidationLog
                .notNull(context, "Context is missing!")) {
            TLog.debug("displayInterstitialForPlacementTag - Activity null");
            return;
        }

        // Landscape is used only when the device is not in portrait and the config supports it;
        // otherwise portrait is tried if supported. Example: a landscape device with a
        // portrait-only config gets the portrait creative. When neither is supported, nothing is
        // displayed and no event is sent.
        if (!TDDeviceInfo.isDevicePortrait(context)
                && config.supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
            displayInterstitial(context, CreativeType.INTERSTITIAL_LANDSCAPE, pTag);
        } else if (config.supportsCreativeType(CreativeType.INTERSTITIAL_PORTRAIT)) {
            displayInterstitial(context, CreativeType.INTERSTITIAL_PORTRAIT, pTag);
        }
    }

    /**
     * Shows the next queued ad for the tag and creative type, then asks for a reload. The early
     * returns inside the try (no activity, no queue, no display activity in the manifest) leave
     * before reloadAd. The display, no-ad and exception paths all fall through to it.
     */
    private void displayInterstitial(Activity pActivity, CreativeType pCreativeType, String pTag) {
        try {
            if (!ValidationLog
                    .notNull(pActivity, "Context is missing!")) {
                return;
            }

            // Null and empty tags both map to the "default" placement, so the queue lookup, the
            // stats and the intent extras all use the same tag.
            if (pTag == null || pTag.isEmpty()) {
                pTag = "default";
            }

            TLog.debug("Display Interstitial With Tag: " + pTag);

            TMAdQueue queue = mQueueManager.getQueue(pTag, pCreativeType.name());

            // A missing queue is reported to listeners as onError with code 0. It is recorded as a
            // request with no ad and a zero size.
            if (queue == null) {
                TLog.info("No interstitials available (yet?) !");

                Map<String, String> errorMap = new HashMap<>();
                errorMap.put("errorCode", "0");
                errorMap.put("errorMessage", "No Interstitials Available");
                mListenerHandler
                        .handleEvent(pActivity, "onError", TD_INTERSTITIAL_EVENT, errorMap);

                if (mStatsManager != null) {
                    mStatsManager.sendAdRequest(pActivity, null, new TMAdSize(0,0), TMAdType.getString(TMAdType.INTERSTITIAL), pTag);
                }

                return;
            }

            TMAd ad = queue.getAd(pActivity);

            // The request is recorded even when the queue yields no ad, with null sent as the ad.
            if (mStatsManager != null) {
                mStatsManager.sendAdRequest(pActivity, ad, null, TMAdType.getString(TMAdType.INTERSTITIAL), pTag);
            }

            Intent intent;

            if (ad != null) {
                //Video
                if (ad.hasVideoAvailable() && isActivityAvailable(pActivity, TMVideoInterstitialActivity.class)) {
                    intent = new Intent(pActivity, TMVideoInterstitialActivity.class);
                    //Image
                } else if (isActivityAvailable(pActivity, TMInterstitialActivity.class)) {
                    intent = new Intent(pActivity, TMInterstitialActivity.class);
                } else {
                    TLog.error("TMInterstitialActivity missing from manifest");
                    return;
                }

                // The display activity receives the ad in its string form, plus the tag and
                // current orientation. onShow is sent right after startActivity returns, and the
                // display is then counted in TMFrequencyTracker.
                intent.putExtra("Ad", ad.toString());
                intent.putExtra("Tag", pTag);
                intent.putExtra("Orientation", pActivity.getResources().getConfiguration().orientation);
                pActivity.startActivity(intent);
                mListenerHandler.handleEvent(pActivity, "onShow", TD_INTERSTITIAL_EVENT, null);
                new TMFrequencyTracker(pActivity).addDisplay(ad);
            } else {
                TLog.info("No interstitials available (yet?) !");
            }
        } catch (Throwable e) {
            // Any failure in the steps above, including one thrown from a listener, becomes
            // onError with a generic message; the reload below still runs.
            Map<String, String> errorMap = new HashMap<String, String>();
            errorMap.put("errorCode", "0");
            errorMap.put("errorMessage", "Something went wrong");
            mListenerHandler
                    .handleEvent(pActivity, "onError", TD_INTERSTITIAL_EVENT, errorMap);

            TLog.error("Something went wrong when fetching/displaying interstitial...", e);
        }

        // Reloads with whatever listener is currently registered for interstitials, so a new ad
        // for the same tag is requested after each display attempt that gets this far.
        reloadAd(pActivity, TMAdType.INTERSTITIAL, pTag, mListenerHandler.getListener(TD_INTERSTITIAL_EVENT));
    }

    /**
     * True only when the image interstitial activity is declared, a queue exists for the tag and
     * the chosen creative type, and that queue yields an ad. The tag is used as given, with no
     * "default" substitution.
     */
    public boolean hasInterstitialAd(Context context, TapdaqConfig config, String tag) {
        boolean hasAd = false;

        if (isActivityAvailable(context, TMInterstitialActivity.class)) {

            if (mQueueManager != null) {

                // Same orientation rule as display, except that portrait is the fallback without
                // checking whether the config supports it.
                CreativeType creativeType = CreativeType.INTERSTITIAL_PORTRAIT;
                if (!TDDeviceInfo.isDevicePortrait(context) && config.supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
                    creativeType = CreativeType.INTERSTITIAL_LANDSCAPE;
                }

                TMAdQueue queue = mQueueManager.getQueue(tag, creativeType.name());

                if (queue != null) {
                    TMAd ad = queue.getAd(context);
                    if (ad != null) {
                        TLog.debug("Has cross promo interstitial");
                        hasAd = true;
                    } else {
                        TLog.debug("No cross promo interstitial");
                    }
                } else {
                    TLog.debug("No cross promo interstitial");
                }
            } else {
                TLog.debug("No cross promo interstitial");
            }
        } else {
            TLog.debug("Activity not available. Have you added TMInterstitialActivity to the AndroidManifest.xml?");
        }

        return hasAd;
    }

    /**
     * Prefetches the creative of the next ad so that a later display can show it. The listener
     * gets its result from the cache call, or a failure with code 300, 301 or 310. When no queue
     * manager is set, nothing happens and the listener is not called.
     */
    public void loadInterstitial(final Context context, TapdaqConfig config, String tag, TMAdListenerBase listener) {

        if (mQueueManager != null) {

            CreativeType creativeType = CreativeType.INTERSTITIAL_PORTRAIT;
            if (!TDDeviceInfo.isDevicePortrait(context) && config.supportsCreativeType(CreativeType.INTERSTITIAL_LANDSCAPE)) {
                creativeType = CreativeType.INTERSTITIAL_LANDSCAPE;
            }

            TMAdQueue queue = mQueueManager.getQueue(tag, creativeType.name());

            // A queue that gives no ad means the frequency cap is met (301).
            if (queue != null) {

                TMAd ad = queue.getAd(context);
                if (ad != null) {
                    //Video
                    if (ad.getVideoUrl() != null && isActivityAvailable(context, TMVideoInterstitialActivity.class)) {
                        TMCache cache = new TMCache();
                        cache.cacheVideo(context, ad.getVideoUrl(), listener);
                        //Image
                    } else if (isActivityAvailable(context, TMInterstitialActivity.class)) {
                        TMCache cache = new TMCache();
                        cache.cache(context, ad.getImageUrl(), listener);
                    } else {
                        TMListenerHandler.DidFailToLoad(listener, new TMAdError(310, "TMInterstitialActivity missing from AndroidManifest.xml"));
                    }
                } else {
                    TMListenerHandler.DidFailToLoad(listener, new TMAdError(301, "No Ad Available. Frequency cap met"));
                }
            } else {
                TMListenerHandler.DidFailToLoad(listener, new TMAdError(300, "No Ad Available"));
            }
        }
    }

    /**
     * Reloads only when auto-reload is enabled in the config; a null activity, and any ad type
     * other than the three listed, do nothing.
     */
    protected void reloadAd(Activity activity, final int adType, final String tag, final TMAdListenerBase listener) {
        if (activity != null && Tapdaq.getInstance().config(activity).shouldAutoReloadAds()) {
            switch (adType) {
                case TMAdType.INTERSTITIAL:
                    Tapdaq.getInstance().loadInterstitial(activity, tag, listener);
                    break;
                case TMAdType.VIDEO:
                    Tapdaq.getInstance().loadVideo(activity, tag, listener);
                    break;
                case TMAdType.REWARDED_VIDEO:
                    Tapdaq.getInstance().loadRewardedVideo(activity, tag, listener);
                    break;
            }
        }
    }

    /**
     * Returns a native ad wrapper for the next ad in the placement's queue, or null. A null,
     * interstitial or unsupported creative type fails validation. Failed validation and a queue
     * with no ad report code 300 to the listener. A null context, a missing queue or a thrown
     * error return null without calling it.
     */
    @Nullable
    public TMNativeAd getNativeAd(final Context context, final CreativeType creativeType, TMAdListener listener, String tag) {
        TMNativeAd nativeAd = null;

        boolean validationFailed = false;

        try {
            if (!ValidationLog.notNull(context, "Context is missing!")) {
                return null;
            }

            if (creativeType == null) {
                TLog.error("CreativeType is missing when attempting to fetch native ad!");
                validationFailed = true;
            } else if (creativeType.isForAdType(TMAdType.INTERSTITIAL)) {
                TLog.error("Can't fetch interstitial ad with this method!");
                validationFailed = true;
            } else if (!Tapdaq.getInstance().config(context).supportsCreativeType(creativeType)) {
                TLog.error("Can't fetch unsupported creativeType! creativeType=" + creativeType);
                validationFailed = true;
            }

            if (!validationFailed) {
                if (tag == null || tag.isEmpty()) {
                    tag = "default";
                }

                TMAdQueue queue = mQueueManager.getQueue(tag, creativeType.name());

                if (queue == null) {
                    TLog.info("No ads for creative type (yet?) !");
                    if (mStatsManager != null) {
                        mStatsManager.sendAdRequest(context, null, new TMAdSize(0,0), TMAdType.getString(4), tag);
                    }
                    return null;
                }

                // Unlike fetchNativeAd, this reads with getAd and adds no display to
                // TMFrequencyTracker; isNativeAdReady relies on this method.
                TMAd ad = queue.getAd(context);

                if (mStatsManager != null) {
                    mStatsManager.sendAdRequest(context, ad, null, TMAdType.getString(4), tag);
                }

                if (ad != null) {
                    nativeAd = new TMNativeAd(ad, creativeType, tag);
                    return nativeAd;
                }
            }

            TMListenerHandler.DidFailToLoad(listener, new TMAdError(300, "No Ad Available"));
        } catch (Throwable e) {
            TLog.error("Something went wrong when fetching native ad...", e);
        }

        return null;
    }

    /**
     * Same validation, tag defaulting and listener rules as getNativeAd. The difference is that it
     * takes the ad with popAd and records a display in TMFrequencyTracker before wrapping it.
     */
    @Nullable
    public TMNativeAd fetchNativeAd(final Context context, final CreativeType creativeType, TMAdListener listener, String tag) {
        TMNativeAd nativeAd = null;

        boolean validationFailed = false;

        try {
            if (!ValidationLog.notNull(context, "Context is missing!")) {
                return null;
            }

            if (creativeType == null) {
                TLog.error("CreativeType is missing when attempting to fetch native ad!");
                validationFailed = true;
            } else if (creativeType.isForAdType(TMAdType.INTERSTITIAL)) {
                TLog.error("Can't fetch interstitial ad with this method!");
                validationFailed = true;
            } else if (!Tapdaq.getInstance().config(context).supportsCreativeType(creativeType)) {
                TLog.error("Can't fetch unsupported creativeType! creativeType=" + creativeType);
                validationFailed = true;
            }

            if (!validationFailed) {
                if (tag == null || tag.isEmpty()) {
                    tag = "default";
                }

                TMAdQueue queue = mQueueManager.getQueue(tag, creativeType.name());

                if (queue == null) {
                    TLog.info("No ads for creative type (yet?) !");
                    if (mStatsManager != null) {
                        mStatsManager.sendAdRequest(context, null, new TMAdSize(0,0), TMAdType.getString(4), tag);
                    }
                    return null;
                }

                TMAd ad = queue.popAd(context);

                if (mStatsManager != null) {
                    mStatsManager.sendAdRequest(context, ad, null, TMAdType.getString(4), tag);
                }

                if (ad != null) {
                    new TMFrequencyTracker(context).addDisplay(ad);
                    nativeAd = new TMNativeAd(ad, creativeType, tag);
                    return nativeAd;
                }
            }

            TMListenerHandler.DidFailToLoad(listener, new TMAdError(300, "No Ad Available"));
        } catch (Throwable e) {
            TLog.error("Something went wrong when fetching native ad...", e);
        }

        return null;
    }

    /**
     * Returns an empty list rather than null when no queue manager is set.
     */
    public List<String> getPlacements(CreativeType pCreativeType) {
        if (mQueueManager != null) return mQueueManager.getPlacements(pCreativeType);

        return new ArrayList<>();
    }

    /**
     * Resolves an explicit intent for the given class through the package manager. An empty result
     * means the activity is not declared in the manifest; this is logged as an error and returns
     * false.
     */
    public boolean isActivityAvailable(Context context, Class<?> activity) {
        boolean activityExists = true;
        Intent intent = new Intent(context, activity);
        PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() <= 0) {
            TLog.error(String.format(Locale.ENGLISH, "Class %s missing from AndroidManifest.xml", activity.getName()));
            activityExists = false;
        }

        return activityExists;
    }

    /**
     * Ready means getNativeAd returns an ad and that ad's image is already available from
     * getImage; a missing ad is also logged as an error.
     */
    public boolean isNativeAdReady(Context context, CreativeType type, String placement) {

        TMNativeAd nativeAd = getNativeAd(context, type, null, placement);

        if (nativeAd != null) {
            if (nativeAd.getImage(context) != null) {
                return true;
            }
        } else {
            TLog.error("No Ad Available");
            return false;
        }

        return false;
    }

    /**
     * Config from the last loadMoreAds call, read by isMoreAppsReady and showMoreAds; until the
     * first load it is a default config.
     */
    private TMMoreAppsConfig mMoreAppsConfig = new TMMoreAppsConfig();
    /**
     * Counts one finished load per callback against mPendingMoreApps. Whichever callback brings
     * the count to zero posts the final result to the caller's listener on the main thread.
     * Clearing mContext after posting stops the same instance from reporting twice.
     */
    private class MoreAppsAdListener extends TMAdListener {

        private Context mContext;
        private TMMoreAppsListener mListener;

        MoreAppsAdListener(Context context, TMMoreAppsListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            super.didFailToLoad(error);

            // A failure lowers the pending count but not the success count. The final result is
            // still didLoad if any other load succeeded, and otherwise a code 300 failure.
            TDAdService.this.mPendingMoreApps--;

            if (TDAdService.this.mPendingMoreApps == 0 && mListener != null && mContext != null) {
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (TDAdService.this.mSuccessfulMoreApps > 0) {
                            mListener.didLoad();
                        } else {
                            mListener.didFailToLoad(new TMAdError(300, "No Ad Available"));
                        }
                    }
                });
                mContext = null;
            }
        }

        @Override
        public void didLoad() {
            super.didLoad();

            TDAdService.this.mPendingMoreApps--;
            TDAdService.this.mSuccessfulMoreApps++;

            // Reaching zero on a success always reports didLoad, since the success count is at
            // least one here.
            if (TDAdService.this.mPendingMoreApps == 0 && mListener != null && mContext != null) {
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.didLoad();
                    }
                });
                mContext = null;
            }
        }
    }

    /**
     * Outstanding and successful loads for the current more-apps load, shared by loadMoreAds,
     * loadAdQueue and every MoreAppsAdListener.
     */
    private int mPendingMoreApps = 0;
    private int mSuccessfulMoreApps = 0;

    /**
     * Walks the backfill queue. An ad whose image is already loaded is counted off pending at
     * once, while any other ad starts an image load whose listener counts it off later. Null
     * arguments or a missing queue leave the counters unchanged.
     */
    private void loadAdQueue(Context pContext, CreativeType pCreativeType, String pPlacementTag, TMMoreAppsListener pListener) {
        if (pContext == null || pCreativeType == null || pPlacementTag == null) return;

        TMAdQueue adQueue = mQueueManager.getQueue(pPlacementTag, pCreativeType.name());
        if (adQueue == null) return;

        List<TMAd> ads = adQueue.getAllAds();
        if (ads != null) {
            for (TMAd ad : ads) {
                TMNativeAd nativeAd = new TMNativeAd(ad, pCreativeType, pPlacementTag);

                if (nativeAd.getImage(pContext) == null) {
                    nativeAd.loadImage(pContext, new MoreAppsAdListener(pContext, pListener));
                } else {
                    mPendingMoreApps--;
                }
            }
        }
    }

    /**
     * Adds one pending unit for each prefixed placement whose native ad is not ready, and one for
     * each ad in the backfill queue. Example: two matching placements, one ready and one not, and
     * three backfill ads of which two already have images. Success becomes 1 and pending becomes 1
     * + 3 = 4. loadAdQueue lowers pending to 2, and the two remaining callbacks bring it to 0 and
     * fire the listener.
     */
    public void loadMoreAds(Context context, TMMoreAppsConfig config, TMMoreAppsListener listener) {
        mSuccessfulMoreApps = 0;

        mMoreAppsConfig = config;
        CreativeType creativeType = CreativeType.SQUARE_MEDIUM;

        List<String> placementsToLoad = new ArrayList<>();
        for (TapdaqPlacement placement : Tapdaq.getInstance().config(context).getRegisteredPlacements()) {
            // Matching is a substring test: a placement qualifies if its tag contains the prefix
            // anywhere.
            if (placement.getTag().contains(config.getPlacementPrefix())) {
                String placementTag = placement.getTag();
                if (!Tapdaq.getInstance().isNativeAdvertReady(context, creativeType, placementTag)) {
                    mPendingMoreApps++;
                    placementsToLoad.add(placement.getTag());
                } else {
                    mSuccessfulMoreApps++;
                }
            }
        }

        // Backfill ads are added to pending before any load starts, so callbacks that arrive
        // during the loops below cannot take the count to zero too early.
        mPendingMoreApps += getAdQueue(context, creativeType, config.getBackfillTag()).size();

        for (String placement : placementsToLoad) {
            Tapdaq.getInstance().loadNativeAdvert(context, creativeType, placement, new MoreAppsAdListener(context, listener));
        }

        loadAdQueue(context, creativeType, config.getBackfillTag(), listener);

        // If pending is already zero here, for example when every placement was ready and every
        // backfill image was loaded, the listener is called directly on the calling thread instead
        // of being posted.
        if (mPendingMoreApps == 0 && listener != null) {
            if (mSuccessfulMoreApps > 0) {
                listener.didLoad();
            } else {
                listener.didFailToLoad(new TMAdError(300, "No Ad Available"));
            }
        }

    }

    /**
     * True when at least one registered placement whose tag contains the stored prefix has a ready
     * native ad; the backfill queue is not checked.
     */
    public boolean isMoreAppsReady(Context context) {
        CreativeType creativeType = CreativeType.SQUARE_MEDIUM;

        int readyPlacements = 0;

        for (TapdaqPlacement placement : Tapdaq.getInstance().config(context).getRegisteredPlacements()) {
            if (placement.getTag().contains(mMoreAppsConfig.getPlacementPrefix())) {
                String placementTag = placement.getTag();
                if (Tapdaq.getInstance().isNativeAdvertReady(context, creativeType, placementTag)) {
                    readyPlacements++;
                }
            }
        }

        return readyPlacements > 0;
    }

    /**
     * Returns with no listener callbacks if the activity is null or TMMoreAppsActivity is not
     * declared. The stored config is sent as JSON in the CONFIG extra. The listener is kept so
     * that the receiver can call didClose when a MoreApps onClose broadcast arrives.
     */
    public void showMoreAds(Activity activity, TMMoreAppsListener listener) {
        if (activity == null || !isActivityAvailable(activity, TMMoreAppsActivity.class)) return;

        listener.willDisplay();

        Gson gson = new Gson();
        String json = gson.toJson(mMoreAppsConfig);

        Intent intent = new Intent(activity, TMMoreAppsActivity.class);
        intent.putExtra("CONFIG", json);

        activity.startActivity(intent);
        mMoreAppsListener = listener;

        listener.didDisplay();
    }

    /**
     * Wraps every ad in the placement's queue into a new list on each call. Null arguments or a
     * missing queue give an empty list, so callers such as loadMoreAds can take its size without a
     * null check.
     */
    public List<TMNativeAd> getAdQueue(Context pContext, CreativeType pCreativeType, String pPlacementTag) {
        List<TMNativeAd> nativeAds = new ArrayList<>();

        if (pContext == null || pCreativeType == null || pPlacementTag == null) return nativeAds;

        TMAdQueue adQueue = mQueueManager.getQueue(pPlacementTag, pCreativeType.name());
        if (adQueue == null) return nativeAds;

        for (TMAd ad : adQueue.getAllAds()) {
            TMNativeAd nativeAd = new TMNativeAd(ad, pCreativeType, pPlacementTag);
            nativeAds.add(nativeAd);
        }

        return nativeAds;
    }

}
