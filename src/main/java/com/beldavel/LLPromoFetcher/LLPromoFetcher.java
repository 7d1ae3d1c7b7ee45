/*
 * Keeps a queue of promo units the user has not yet visited, built from the configuration the
 * server returns. LLPromoFetcherLinksRequest starts LLPromoConfigRequestTask with the stored
 * version. On completion, handleServerPromoConfig raises that version and refills the queue,
 * skipping units marked visited in preferences. LLPromoFetcherActiveUnit reports the queue head as
 * JSON with a chosen URL and a type number. LLPromoFetcherVisitActiveUnit, given the Opened
 * ordinal, removes the head and records it as visited. The static actions all use the singleton,
 * and all persisted values share the "LLPromoFetcher." key prefix.
 */
package com.beldavel.LLPromoFetcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLPromoFetchManager.LLServerPromoConfig;
import com.beldavel.LLPromoFetchManager.LLServerPromoUnit;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONObject;

public class LLPromoFetcher {
	
	public static final String TAG = "LLPromoFetcher";
    private static final boolean TEST = false;

	public static LLPromoFetcher getInstance()
	{
		// The static actions act only on this singleton's queue; instances built with the public
		// constructors keep their own separate queues.
		return LLPromoFetcher.Singleton.getInstance();
	}

    private static LLPromoFetcher instanceTest;



    private Object _activity;
	/**
	 * The head is the active unit. The whole content is replaced each time a non-null
	 * configuration arrives.
	 */
	private Queue<LLServerPromoUnit> _activePromoUnits;

    public Activity getCurrentActivity()
	{
		return LLActivity.selfInstance;
	}

	public String getBundlePreferencesKey(String key)
	{
		// For example, "CURRENT_VERSION" becomes "LLPromoFetcher.CURRENT_VERSION".
		return TAG + "." + key;
	}

    //Не уменьшается. Обновляется до версии сервера, если она больше хранящейся в настройках.
	private static final String CURRENT_VERSION_PROMO_KEY = "CURRENT_VERSION";
	/**
	 * Defaults to 0 when nothing is stored, so the first request sends "0" as the If-Match value.
	 */
	private int getCurrentVersionPromo() {return LLCustomPreferences.getInt(getCurrentActivity(),getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY),0);};
	private void setCurrentVersionPromo(int currentVersionPromo) { LLCustomPreferences.putInt(getCurrentActivity(),getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY),currentVersionPromo);};

	private class LLPromoFetcherUnit
    {
        /**
         * These are the JSON field names in the string returned by activeUnit.
         */
        static final String FIELD_PROMO_URL = "promoURL";
        static final String FIELD_PROMO_TYPE = "promoType";
    }

	/**
	 * The activity argument is not used; the shared activity comes from getCurrentActivity
	 * instead.
	 */
	public LLPromoFetcher(Activity activity)
	{
		this();
	}

	public LLPromoFetcher() {
		
        LLCustomDebug.logDebug(TAG, "Start LLPromoFetcher");

        _activePromoUnits = new LinkedList<LLServerPromoUnit>();
    }
	
    private void fetcherLinksRequest(String serverUrlPath) {
        LLPromoConfigRequestTask task = new LLPromoConfigRequestTask()
                .setCompliteListener(new LLPromoConfigRequestTask.ICompleteListener() {
                    @Override
                    public void onComplete(LLServerPromoConfig serverPromoConfig) {
                        LLCustomDebug.logDebug(TAG, "ServerPromoConfig received: " + serverPromoConfig);
                        // A null config, meaning an error or no data, leaves the current queue and
                        // version untouched.
                        if (serverPromoConfig != null) {
                            handleServerPromoConfig(serverPromoConfig);
                        }
                    }
                });
        task.execute(serverUrlPath, String.valueOf(getCurrentVersionPromo()));
    }

    /**
     * Отдает ссылку на активную страницу для посещения.
     * @return json строка с набором {PromoType, PromoURL}, или пустая строка, если сейчас не доступна для посещения ни одна ссылка
     */
    private String activeUnit()
	{
        String result = "";
        // peek does not remove the unit, so the same unit is reported until it is marked opened or
        // the queue is refilled.
        LLServerPromoUnit activeUnit = _activePromoUnits.peek();
        if (activeUnit != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // This may be "", for example when neither URL is usable.
                String urlPromo  = choosePromoURL(activeUnit);
                jsonObject.put(LLPromoFetcherUnit.FIELD_PROMO_URL, urlPromo);
                int promoType = choosePromoType(activeUnit);
                jsonObject.put(LLPromoFetcherUnit.FIELD_PROMO_TYPE, promoType);
            } catch (Exception ex) {
                LLCustomDebug.logDebug(TAG, "Error: " + ex);
            }
            // Typical output is {"promoURL":"…","promoType":0}.
            result = jsonObject.toString();
            if (result == null) {
                result = "";
            }
        }

        return result;
    }

    /**
     * Отметка у текущей страницы результата посещения.
     * @param visitType посещена или нет.
     */
	private void visitActiveUnit(int visitType)
	{
        // Opened has ordinal 0 and Skipped has 1. A skip, or any other value, leaves the queue as
        // it is, so the same unit stays active.
        if (visitType == LLPromoVisitType.Opened.ordinal()) {
            //Считаем, что были на активной странице, удалим ее из очереди и запишем в настройки
            if (!_activePromoUnits.isEmpty()) {
                LLServerPromoUnit currentUnitVisited = _activePromoUnits.poll(); //Снимаем с вершины очереди, все манипуляции связанные с ней происходят с вершиной очереди;
                // The flag is keyed by the unit's URLs, so any later configuration containing this
                // unit leaves it out of the queue.
                LLCustomPreferences.putBoolean(getCurrentActivity(), collectPreferencesKeyForPromoUnit(currentUnitVisited), true);
                LLCustomDebug.logDebug(TAG, "Visit PromoUnit - " + currentUnitVisited);
            }
        }
    }

	private static class Singleton
	{
		private static final LLPromoFetcher instance = new LLPromoFetcher();
		private static LLPromoFetcher getInstance()
		{
			return instance;
		}
	}

    /**
     * The ordinals Like=0 and Comment=1 are the numbers returned as promoType.
     */
    private enum LLPromoType
    {
        Like,
        Comment
    }

    private enum LLPromoVisitType
    {
        Opened,
        Skipped
    }

    private static final String PART_URL_INSTAGRAM = "instagram";


    private void handleServerPromoConfig(LLServerPromoConfig serverPromoConfig) {

        // For example, with 5 stored and 3 from the server, 5 is kept and sent with the next
        // request.
        if (getCurrentVersionPromo() < serverPromoConfig.version) {
            setCurrentVersionPromo(serverPromoConfig.version);
        }
        //Перед добавлением новых элементов в очередь уберем текущие изменения из нее.
        _activePromoUnits.clear();
        if (serverPromoConfig.promoUnit != null) {
            for (LLServerPromoUnit promoUnit : serverPromoConfig.promoUnit) {
                if (promoUnit != null) {
                    // Visited status depends only on urlApp and urlBrowser, so a unit with the
                    // same pair counts as visited even if its type differs. Unvisited duplicates
                    // are queued twice.
                    boolean isVisit = LLCustomPreferences.getBoolean(getCurrentActivity(), collectPreferencesKeyForPromoUnit(promoUnit), false);
                    if (!isVisit) {
                        _activePromoUnits.add(promoUnit); //Выставим в очередь все непосещённые страницы
                        LLCustomDebug.logDebug(TAG, "Add PromoUnit to active: " + promoUnit);
                    }
                }
            }
            if (_activePromoUnits.isEmpty()) {
                LLCustomDebug.logDebug(TAG, "No active PromoUnits.");
            }
        }
    }

    private String choosePromoURL(LLServerPromoUnit promoUnit) {
        String result = "";
        // This is a case-sensitive substring test, so an Instagram browser link is returned even
        // when an app link exists.
        if (promoUnit.urlBrowser != null && promoUnit.urlBrowser.contains(PART_URL_INSTAGRAM)) {
            //Ссылка на инстаграм отдается как есть
            result = promoUnit.urlBrowser;
        } else {
            //Все остальные случаи: ссылка в приложение, если ее может обработать какое-либо приложение, иначе ссылка для браузера
            boolean enabledLinkInApp = false;
            if (promoUnit.urlApp != null && !promoUnit.urlApp.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoUnit.urlApp));
                // This checks whether any installed activity accepting CATEGORY_DEFAULT can view
                // the app URI. The app link is used only if at least one can.
                List<ResolveInfo> list = getCurrentActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    enabledLinkInApp = true;
                }
            }
            if (enabledLinkInApp) {
                result = promoUnit.urlApp;
            } else if (promoUnit.urlBrowser != null && !promoUnit.urlBrowser.isEmpty()) {
                result = promoUnit.urlBrowser;
            }
        }
        
        return result;
	}

    /**
     * Идентификатор типа события с сервера в нашем приложении.
     * @param promoUnit данные с сервера
     * @return идентификатор типа промо события
     */
    private int choosePromoType(LLServerPromoUnit promoUnit) {
        int resultType = 0;

        // A switch on a null String throws NullPointerException. The "comment" case falls into
        // default, which only breaks, so it still gives 1. Unknown types give 0, the same as
        // "like".
        switch(promoUnit.promoType)
        {
            case "like":
                resultType = LLPromoType.Like.ordinal();
                break;
            case "comment":
                resultType = LLPromoType.Comment.ordinal();
            default:
                break;

        }

        return resultType;
    }

    private String collectPreferencesKeyForPromoUnit(LLServerPromoUnit promoUnit) {
        return getBundlePreferencesKey(promoUnit.urlApp + "||" + promoUnit.urlBrowser);
    }


    //region Actions
	public static void LLPromoFetcherLinksRequest(String serverUrl)
    {
        // The fetch is asynchronous, so the queue is filled only after the task completes.
        // LLPromoFetcherActiveUnit returns "" until then.
        LLPromoFetcher.getInstance().fetcherLinksRequest(serverUrl);
    }

	public static String LLPromoFetcherActiveUnit()
	{
		return LLPromoFetcher.getInstance().activeUnit();
	}

	public static void LLPromoFetcherVisitActiveUnit(int visitResult)
	{
		LLPromoFetcher.getInstance().visitActiveUnit(visitResult);
	}
	//endregion
}
