/*
 * Fetches the promo configuration over HTTPS on a background thread and hands the parsed result to
 * a listener on the UI thread. The caller passes the URL and the locally stored version, which is
 * sent as If-Match. A 200 response is cached in preferences and parsed, a 304 reuses the cached
 * body, and any other outcome yields null. The listener must be set with setCompliteListener
 * before execute, because onPostExecute calls it unconditionally, including with null after an
 * error.
 */
package com.beldavel.LLPromoFetchManager;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LLPromoConfigRequestTask extends AsyncTask<String, Void, LLServerPromoConfig> {
    /**
     * Suffix of the preferences key that holds the last 200 body; the manager prefixes it, giving
     * "LLPromoFetchManager.CACHED_SERVER_RESPONSE".
     */
    private static final String CACHED_SERVER_RESPONSE_KEY = "CACHED_SERVER_RESPONSE";
    private ICompleteListener _completeListener;

    @Override
    protected LLServerPromoConfig doInBackground(String... params) {
        LLServerPromoConfig serverPromoConfig = null;
        // Parameters are read by position, so execute needs at least two strings: the URL first,
        // then the If-Match value.
        String urlPath = params[0];
        String ifMatchValue = params[1];
        // Any exception is logged here and turned into a null result, including a cast failure for
        // a plain http URL or a Gson parse error.
        try {
            serverPromoConfig = getPromoConfigFromServer(urlPath, ifMatchValue);
        } catch(Exception ex) {
            LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Error getting data from server: " + ex);
        }
        return serverPromoConfig;
    }

    @Override
    protected void onPostExecute(LLServerPromoConfig serverPromoConfig) {
        _completeListener.onComplete(serverPromoConfig);
    }

    public LLPromoConfigRequestTask setCompliteListener(ICompleteListener completeListener) {
        _completeListener = completeListener;
        return this;
    }

    private LLServerPromoConfig getPromoConfigFromServer(String urlPath, String ifMatchValue) throws Exception {
        LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Start request with ifMatchValue: " + ifMatchValue + ", url: " + urlPath);
        BufferedReader reader = null;

        LLServerPromoConfig serverPromoConfig = null;
        try {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) new URL(urlPath).openConnection();
            httpsConnection.setRequestMethod("GET");
            // A read timeout of 0 means reads wait with no time limit.
            httpsConnection.setReadTimeout(0);
            // The stored version goes out as If-Match, and no-cache asks caches to revalidate, so
            // the answer comes from the server.
            httpsConnection.setRequestProperty("if-match", ifMatchValue);
            httpsConnection.setRequestProperty("cache-control", "no-cache");
            httpsConnection.connect();
            String responseBody = "";

            if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Server response received");
                reader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
                StringBuilder buf=new StringBuilder();
                String line = null;
                // readLine strips line endings, so each line is joined back with "\n"; a non-empty
                // body therefore ends with a newline.
                while ((line=reader.readLine()) != null) {
                    buf.append(line).append("\n");
                }
                responseBody = buf.toString();
                // Only a 200 body is written to the cache, which is what a later 304 reads back.
                LLCustomPreferences.putString(LLPromoFetchManager.getInstance().getCurrentActivity(),
                        LLPromoFetchManager.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY),
                        responseBody);
            }
            else if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Data not modified, cached server response use.");

                // Falls back to "" when nothing was cached yet, and the emptiness check below
                // turns that into a null result.
                responseBody = LLCustomPreferences.getString(LLPromoFetchManager.getInstance().getCurrentActivity(),
                        LLPromoFetchManager.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY),
                        "");
            }

            // An empty body here covers status codes other than 200 and 304 as well as an empty
            // cache; Gson is skipped and null is returned.
            if (!responseBody.isEmpty()) {
                Gson gson = new Gson();
                serverPromoConfig = gson.fromJson(responseBody, LLServerPromoConfig.class);
            }
        } finally {
            // Runs in finally, so the reader is closed even when reading or parsing throws.
            if (reader != null) reader.close();
        }

        return serverPromoConfig;
    }

    /**
     * Receives the parsed config, or null after an error, an empty body or an unhandled status
     * code.
     */
    public interface ICompleteListener {
        void onComplete(LLServerPromoConfig serverPromoConfig);
    }
}
