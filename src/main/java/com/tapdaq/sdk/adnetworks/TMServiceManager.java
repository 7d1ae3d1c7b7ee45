/*
 * Keeps a registry of mediation adapters keyed by name and, whenever a credentials response
 * arrives, rebuilds per-ad-type maps from placement tag to the adapters serving it. It also
 * chooses between the publisher account and the SDK's own account, and starts initialising each
 * eligible adapter. Started adapters wait in a pending map, and each init success or failure
 * callback removes one. When that map empties, the init listener is told whether mediation is
 * ready. Placement queries read the maps and drop adapters that cannot currently display the
 * requested type, and rewards from the same response are kept for lookup by tag.
 */
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMInitListenerBase;
import com.tapdaq.sdk.model.launch.TMAdFormat;
import com.tapdaq.sdk.model.launch.TMAdNetwork;
import com.tapdaq.sdk.model.launch.TMNetworkCredentials;
import com.tapdaq.sdk.model.launch.TMReward;
import com.tapdaq.sdk.model.launch.TMTraffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Serves as the listener both for credential fetches and for every adapter it registers, so all
 * init callbacks reach this one instance.
 */
public class TMServiceManager implements TMAdapter.AdapterListener, CredentialsListener {

    // Static Networks
    private Map<String, TMAdapter> mAdapters = new HashMap<>();
    /**
     * Replaced by each credentials response that carries a non-null reward list, and scanned in
     * order by getReward.
     */
    private List<TMReward> mRewards = new ArrayList<>();

    TMInitListenerBase mInitListener;

    /**
     * Each of these maps goes from placement tag to adapters in the order the credentials response
     * listed them; getAdapterPlacements picks one by ad type, and types 4 and 6 share the native
     * map.
     */
    private Map<String, List<TMAdapter>> mAdapterBannerPlacements = new HashMap<>();
    private Map<String, List<TMAdapter>> mAdapterStaticPlacements = new HashMap<>();
    private Map<String, List<TMAdapter>> mAdapterVideoPlacements = new HashMap<>();
    private Map<String, List<TMAdapter>> mAdapterRewardPlacements = new HashMap<>();
    private Map<String, List<TMAdapter>> mAdapterOfferwallPlacements = new HashMap<>();
    private Map<String, List<TMAdapter>> mAdapterNativeAdPlacements = new HashMap<>();

    /**
     * Holds adapters whose initialisation has started but not yet reported back; the writes and
     * removals in the init paths synchronize on this map.
     */
    private final Map<String, TMAdapter> mPendingServices = new HashMap<>();

    /**
     * The listener receives each network's init error and the overall completion result.
     */
    TMServiceManager(TMInitListenerBase listener) {
        mInitListener = listener;
    }

    // region static section

    /**
     * Register a static mediation network
     *
     * @param adapter The adapter to register
     */
    void register(TMAdapter adapter) {
        // A null adapter is ignored; for a duplicate name the first instance stays, and the second
        // never gets this manager as its listener.
        if (adapter != null) {
            if (!mAdapters.containsKey(adapter.getName())) {
                mAdapters.put(adapter.getName(), adapter);
                TLog.info(String.format(Locale.ENGLISH, "Registered Adapter: %s. Network SDK Version: %s", adapter.getName(), adapter.getSdkVersion()));
                // Without this, the adapter's onInitSuccess and onInitFailure calls would never
                // reach this manager.
                adapter.setAdapterListener(this);
            } else {
                TLog.info("Adapter already registered: " + adapter.getName());
            }
        }
    }

    /**
     * Return all static networks
     *
     * @return A list of all static network
     */
    List<TMAdapter> getAllNetworks() {
        // Returns a new list, so callers cannot change the registry through it.
        return new ArrayList<>(mAdapters.values());
    }

    /**
     * Looks up the adapters set for a placement under the given type, then drops those that cannot
     * display it now; an unknown type or placement gives an empty list.
     */
    List<TMAdapter> getAllNetworks(Context context, int type, String placement) {

        Map<String, List<TMAdapter>> map = getAdapterPlacements(TMAdType.getString(type));

        List<TMAdapter> temp;
        if (map != null && map.containsKey(placement)) {
            temp = map.get(placement);
        } else {
            temp = new ArrayList<>();
        }

        // Removes from a copy, so the loop over temp and the stored placement list are both left
        // unchanged.
        List<TMAdapter> allNetworks = new ArrayList<>(temp);

        // Types 0 and 4 have no check, so their adapters are always kept. Example: type 3 with [A,
        // B], where B.canDisplayRewardedVideo is false, returns [A].
        for (TMAdapter adapter : temp) {
            if (type == 1 && !adapter.canDisplayInterstitial(context)) {
                allNetworks.remove(adapter);
            } else if (type == 2 && !adapter.canDisplayVideo(context)) {
                allNetworks.remove(adapter);
            } else if (type == 3 && !adapter.canDisplayRewardedVideo(context)) {
                allNetworks.remove(adapter);
            } else if (type == 5 && !adapter.canDisplayOfferwall(context)) {
                allNetworks.remove(adapter);
            } else if (type == 6 && !adapter.canDisplayNative(context)) {
                allNetworks.remove(adapter);
            }
        }

        return allNetworks;
    }

    /**
     * Converts the type string back to its number through TMAdType; an unknown type gives null,
     * which every caller here checks.
     */
    private Map<String, List<TMAdapter>> getAdapterPlacements(String ad_type) {
        Map<String, List<TMAdapter>> map;
        switch (TMAdType.getInt(ad_type)) {
            case 0:
                map = mAdapterBannerPlacements;
                break;
            case 1:
                map = mAdapterStaticPlacements;
                break;
            case 2:
                map = mAdapterVideoPlacements;
                break;
            case 3:
                map = mAdapterRewardPlacements;
                break;
            case 4:
            case 6:
                map = mAdapterNativeAdPlacements;
                break;
            case 5:
                map = mAdapterOfferwallPlacements;
                break;
            default:
                map = null;
                break;
        }
        return map;
    }

    /**
     * Will return all the placements from the fetched credentials
     *
     * @return A list of all the placements
     */
    List<String> getAllPlacements() {
        // The set keeps a tag only once when it appears under several types or when the shared
        // native map is reached twice; the result order is not defined.
        Set<String> placements = new HashSet<>();
        for (int i = 0; i < TMAdType.getTotalTypes(); i++) {
            Map<String, List<TMAdapter>> plist = getAdapterPlacements(TMAdType.getString(i));
            if (plist != null) {
                placements.addAll(plist.keySet());
            }
        }

        return new ArrayList<>(placements);
    }

    /**
     * Return a static mediation network
     *
     * @param name The stylized name of the network
     * @return The mediation network
     */
    TMAdapter getAdapter(String name) {
        // Keys come from each adapter's getName(), so only that exact string matches; an
        // unregistered name gives null.
        return mAdapters.get(name);
    }

    TMReward getReward(String tag) {
        for (TMReward reward : mRewards) {
            // The first reward in list order that holds the tag wins.
            if (reward.containsTag(tag)) {
                return reward;
            }
        }
        return null;
    }

    /**
     * Returns reward_id only when the custom JSON is a Map holding a String there; an unknown tag,
     * another shape or a missing key gives null.
     */
    public String getRewardId(String tag) {
        TMReward reward = getReward(tag);
        if (reward != null) {
            Object obj = reward.getCustom_json();
            if (obj instanceof Map) {
                Map map = (Map) obj;
                if (map.containsKey("reward_id")) {
                    Object rewardId = map.get("reward_id");
                    if (rewardId instanceof String) {
                        return (String) rewardId;
                    }
                }
            }
        }
        return null;
    }

    // endregion

    // region dynamic network
    @Override
    public void onReceivedCredentials(Activity activity, TMTraffic traffic, List<TMAdNetwork> networks, List<TMReward> rewards) {

        // A null list keeps the old rewards, though adapters are still handed the null list
        // through setRewards below.
        if(rewards != null) {
            mRewards = rewards;
        }

        // Clean any old data
        for (TMAdapter adapter : getAllNetworks()) {
            adapter.clear(activity);
        }
        mAdapterBannerPlacements.clear();
        mAdapterStaticPlacements.clear();
        mAdapterVideoPlacements.clear();
        mAdapterRewardPlacements.clear();
        mAdapterOfferwallPlacements.clear();
        mAdapterNativeAdPlacements.clear();

        // With no traffic data the publisher keys are preferred.
        boolean useTapdaqKeys = false;
        // Randomly pick the Tapdaq or publisher account according to the traffic share
        if (traffic != null) {
            Random rand = new Random();
            // nextFloat lies in [0, 1), so a share of 0.3 selects the SDK account for a draw of
            // 0.25 but not for 0.6, about 30% of the time.
            float i = rand.nextFloat();

            if (i <= traffic.getTapdaq()) {
                useTapdaqKeys = true;
            }

            TLog.debug((useTapdaqKeys ? "Tapdaq" : "Publisher") + "Account Selected");
        }

        if (networks != null) {
            // Add the network from the credentials response into the list of active networks
            for (TMAdNetwork n : networks) {
                TMNetworkCredentials publisher = null;
                if (n.getCredentials() != null) {
                    publisher = n.getCredentials().getPublisher();
                }
                TMNetworkCredentials tapdaq = null;
                if (n.getCredentials() != null) {
                    tapdaq = n.getCredentials().getTapdaq();
                }

                // Owner flags are set on both credential sets, whichever of them is chosen.
                if (publisher != null) {
                    publisher.setOwner(true);
                }

                if (tapdaq != null) {
                    tapdaq.setOwner(false);
                }

                // Example: SDK account not selected, publisher null, SDK keys present, so the SDK
                // keys are used; only when both are null is the network logged as lacking
                // credentials.
                TMNetworkCredentials credentials;
                if (useTapdaqKeys && tapdaq != null) {
                    credentials = tapdaq;
                } else {
                    credentials = publisher != null ? publisher : tapdaq;
                }

                if (credentials != null) {
                    // The response network is turned into its stylized name to match the registry
                    // key; with no adapter or a wrong adapter version the network is skipped
                    // silently.
                    TMAdapter adapter = mAdapters.get(TMMediationNetworks.getStylizedName(n.getNetwork()));

                    if (adapter != null && adapter.isAdapterVersionCorrect()) {
                        TLog.debug(String.format(Locale.ENGLISH, "Pending Service: %s", adapter.getName()));
                        // Added to pending before setup and initialise, so its init callback can
                        // find and remove it.
                        synchronized (mPendingServices) {
                            mPendingServices.put(adapter.getName(), adapter);
                        }

                        adapter.setCredentials(credentials);
                        adapter.setRewards(rewards);
                        adapter.setSdkTimeout(n.getSdkTimeout());
                        for (TMAdFormat format : n.getAd_formats()) {
                            String type = format.getAd_format();
                            adapter.setPlacements(format.getPlacement_tags().toArray(new String[format.getPlacement_tags().size()]));
                            adapter.setTimeout(type, format.getAdLoadTimeoutInMillis());
                            adapter.setSuspendTime(type, format.getSuspendInMillis());

                            // Add the TMadapter into the map value
                            Map<String, List<TMAdapter>> plist = getAdapterPlacements(format.getAd_format());
                            // A format whose type maps to nothing still configures the adapter,
                            // but its placements join no map, so getAllNetworks never returns it
                            // for them.
                            if (plist != null) {
                                for (String placement : format.getPlacement_tags()) {
                                    List<TMAdapter> adapterList = plist.get(placement);
                                    // The first adapter for a tag creates the list; later ones
                                    // append, keeping response order.
                                    if (adapterList == null) {
                                        adapterList = new ArrayList<>();
                                    }
                                    adapterList.add(adapter);
                                    plist.put(placement, adapterList);
                                }
                            }
                        }
                    }
                } else {
                    TLog.error("No Credentials found for: " + n.getNetwork());
                }
            }

            if (mPendingServices.size() > 0) {
                // Iterating a copy keeps callbacks that remove pending entries during initialise
                // from disturbing this loop.
                Map<String, TMAdapter> temp = new HashMap<>(mPendingServices);
                TLog.debug("Initialise Adapters");
                for (TMAdapter adapter : temp.values()) {
                    TLog.info("Initialising " + adapter.getName());
                    adapter.initialise(activity);
                }
            } else {
                // Networks were listed, but none had credentials and a matching registered adapter
                // of the right version.
                mInitListener.setMediationNetworksComplete(activity, new TMAdError(41, "No adapters registered"));
            }
        } else {
            TLog.error("No Networks Found");
            mInitListener.setMediationNetworksComplete(activity, new TMAdError(40, "No mediation credentials"));
        }
    }

    @Override
    public void onFailedToReceiveCredentials(Context context, TMAdError error) {
        TLog.error(error.getErrorMessage());

        // Reports only when nothing is pending, wrapping the response error as a sub-error;
        // otherwise the running initialisation reports completion.
        if (mPendingServices.isEmpty() && mInitListener != null) {
            TMAdError e = new TMAdError(40, "No mediation credentials");
            e.addSubError("Response", error);
            mInitListener.setMediationNetworksComplete(context, e);
        }
    }

    // endregion

    @Override
    public void onInitSuccess(Activity activity, int networkName) {
        TLog.debug(String.format(Locale.ENGLISH, "onInitSuccess - %s", TMMediationNetworks.getName(networkName)));
        synchronized (mPendingServices) {
            // Pending keys are adapter names, so TMMediationNetworks.getName must return the same
            // string, or the entry stays and completion never fires.
            mPendingServices.remove(TMMediationNetworks.getName(networkName));
            if (mPendingServices.isEmpty()) {
                mInitListener.setMediationNetworksComplete(activity, null);
            }
        }
    }

    @Override
    public void onInitFailure(Activity activity, int networkName, TMAdError error) {
        TLog.debug(String.format(Locale.ENGLISH, "onInitFailure - %s", TMMediationNetworks.getName(networkName)));
        synchronized (mPendingServices) {
            mPendingServices.remove(TMMediationNetworks.getName(networkName));
            // Each failure is recorded per network even if completion later reports success.
            mInitListener.addError(TMMediationNetworks.getName(networkName), error);

            if (mPendingServices.isEmpty()) {
                // Any initialised network counts as a successful completion
                for (TMAdapter adapter : mAdapters.values()) {
                    if (adapter.isInitialised(activity)) {
                        mInitListener.setMediationNetworksComplete(activity, null);
                        return;
                    }
                }
                mInitListener.setMediationNetworksComplete(activity, new TMAdError(42, "Networks failed to initialise"));
            }
        }
    }
}
