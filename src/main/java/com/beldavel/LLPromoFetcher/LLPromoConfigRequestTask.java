/*
 * Downloads the promo configuration as JSON over HTTPS on a background thread and delivers the
 * parsed LLServerPromoConfig, or null, to a listener on the UI thread. The request sends the
 * caller's If-Match value. A 200 response body is stored in preferences as a cache. A 304 response
 * reuses that cache instead. Callers must set the listener before execute and pass two parameters:
 * the URL first, then the If-Match value.
 */
package com.beldavel.LLPromoFetcher;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLPromoFetchManager.LLServerPromoConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Класс для получения с сервера конфигурационных данных для промо приложения.
 * Данные считываются в виде json, его дальнейшая десериализация выполняется библиотекой GSON
 */
public class LLPromoConfigRequestTask extends AsyncTask<String, Void, LLServerPromoConfig>
{
    /**
     * onPostExecute calls this without a null check, so setCompliteListener must be called before
     * execute.
     */
    private ICompleteListener _completeListener;
    /**
     * The stored key goes through LLPromoFetcher.getBundlePreferencesKey, giving
     * "LLPromoFetcher.CACHED_SERVER_RESPONSE".
     */
    private static final String CACHED_SERVER_RESPONSE_KEY = "CACHED_SERVER_RESPONSE";

    @Override
    protected LLServerPromoConfig doInBackground(String... strings) {
        LLServerPromoConfig serverConfig = null;
        // These two reads sit outside the try, so both parameters must be supplied. LLPromoFetcher
        // passes the URL and the stored promo version as a string, for example "3".
        String urlPath = strings[0];
        String ifMatchValue = strings[1];
        try {
            serverConfig = getPromoConfigFromServer(urlPath, ifMatchValue);
        } catch (Exception ex) {
            LLCustomDebug.logDebug(LLPromoFetcher.TAG, "Error getting data from server: " + ex);
        }
        return serverConfig;
    }

    @Override
    protected void onPostExecute(LLServerPromoConfig serverConfig) {
        // Runs on the UI thread. Null covers errors, an empty or missing cache on 304, and any
        // status other than 200 or 304.
        _completeListener.onComplete(serverConfig);
    }

    public LLPromoConfigRequestTask setCompliteListener(ICompleteListener compliteListener) {
        _completeListener = compliteListener;
        return this;
    }

    public interface ICompleteListener
    {
        void onComplete(LLServerPromoConfig serverPromoConfig);
    }

    private LLServerPromoConfig getPromoConfigFromServer(String urlPath, String ifMatchValue) throws Exception {

        LLCustomDebug.logDebug(LLPromoFetcher.TAG, "Start request with ifMatchValue: " + ifMatchValue + ", url: " + urlPath);

        LLServerPromoConfig serverConfig = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlPath);
            // The cast requires an https URL. A plain http URL yields a connection that is not
            // HttpsURLConnection, so the ClassCastException ends in a null result.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(0); // без ограничения времени чтения
            urlConnection.setRequestProperty("if-match", ifMatchValue);
            urlConnection.setRequestProperty("cache-control", "no-cache");
            urlConnection.connect();

            String rawString = "";
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //Получили данные от сервера
                LLCustomDebug.logDebug(LLPromoFetcher.TAG, "Server response received");
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder buf=new StringBuilder();
                String line;
                while ((line=reader.readLine()) != null) {
                    // readLine strips line terminators, so each line gets "\n" back and the JSON
                    // text is preserved for Gson.
                    buf.append(line).append("\n");
                }
                rawString = buf.toString();

                //Сохраним кэш ответа сервера.
                LLCustomPreferences.putString(LLPromoFetcher.getInstance().getCurrentActivity(),LLPromoFetcher.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY),rawString);

            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                //Получили статус сервера, который говорит о том, что данные не изменились и для поиска ссылок проще прочитать кэш.
                LLCustomDebug.logDebug(LLPromoFetcher.TAG, "Data not modified, cached server response use.");
                // With nothing cached the default "" is returned, so parsing is skipped and the
                // result stays null.
                rawString = LLCustomPreferences.getString(LLPromoFetcher.getInstance().getCurrentActivity(), LLPromoFetcher.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY),"");
            }

            // Any other status code leaves rawString as "", which also gives null.
            if (!rawString.isEmpty()) {
                Gson gson = new Gson();
                // Malformed JSON throws here and is caught in doInBackground, again yielding null.
                serverConfig = gson.fromJson(rawString, LLServerPromoConfig.class);
            }


        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return serverConfig;
    }
}
