/*
 * Offers static entry points to share text through LLSharingActivity and to open an Instagram
 * profile. When created, the singleton registers an activity listener with LLActivity. share
 * stores three callback proxies, reports the opening at once, and starts LLSharingActivity with
 * request 5200. The listener maps that request's result to the share or dismiss callback.
 * LLActivity.selfInstance must exist before the first static call, because both construction and
 * every action use it.
 */
package com.beldavel.LLSharingManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class LLSharingManager {
    private static final String TAG = "LLSharingManager";

    /**
     * All three proxies are replaced on each share call, so a result for request 5200 goes to the
     * callbacks of the latest share.
     */
    private BeldaVelCallbackProxy _callbackShare;
    private BeldaVelCallbackProxy _callbackOpen;
    private BeldaVelCallbackProxy _callbackDismiss;

    private boolean _wasPaused;

    private static LLSharingManager getInstance() {
        return Singleton.getInstance();
    }

    private static class Singleton {
        private static final LLSharingManager instance = new LLSharingManager();

        private static LLSharingManager getInstance() {
            return instance;
        }
    }

    /**
     * Field initializers run before this body, so _activityListener is already built when it is
     * registered.
     */
    private LLSharingManager() {
        LLCustomDebug.logDebug(TAG, "Start LLSharingManager");
        LLActivity.selfInstance.AddHandler(_activityListener);
    }

    /**
     * Only logs; calling it through LLSharingManagerInit creates the singleton, which registers
     * the listener.
     */
    private void initialize() {
        LLCustomDebug.logDebug(TAG, "LLSharingManager initialize");
    }

    private LLInterfaces.ILLActivityListener _activityListener = new LLInterfaces.ILLActivityListener() {

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {
            _wasPaused = true;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Only request 5200, the code share uses, is handled here.
            if (requestCode == 5200) {
                if (resultCode == Activity.RESULT_OK) {
                    _callbackShare.OnCallback("");
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    _callbackDismiss.OnCallback("");
                }
            }
            return false;
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onDestroy() {

        }
    };

    private void share(ILLLibSetCallback callbackShare, ILLLibSetCallback callbackOpen, ILLLibSetCallback callbackDismiss, String text, String link) {
        _callbackShare = new BeldaVelCallbackProxy(callbackShare, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackOpen = new BeldaVelCallbackProxy(callbackOpen, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackDismiss = new BeldaVelCallbackProxy(callbackDismiss, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        // Fired before the sharing screen starts, with true as its value.
        _callbackOpen.OnCallback(true);

        // For example, text "Hi" and link "x" are joined as "Hi", then the platform line
        // separator, then "x".
        String finalText = text + System.lineSeparator() + link;

        Intent intent = new Intent(this.getCurrentActivity(), LLSharingActivity.class);
        intent.putExtra("message", finalText);
        this.getCurrentActivity().startActivityForResult(intent, 5200);
    }

    private void share(ILLLibSetCallback callbackShare, ILLLibSetCallback callbackOpen, ILLLibSetCallback callbackDismiss, byte[] text, String link) {
        // Java's UTF-16 decoder honours a byte-order mark and assumes big-endian without one, so
        // callers must encode to match.
        String textString = new String(text, StandardCharsets.UTF_16);
        share(callbackShare, callbackOpen, callbackDismiss, textString, link);
    }

    /**
     * Tries the Instagram app first; if nothing resolves the app intent, it opens the profile as a
     * plain web link instead.
     */
    private void openInstagramLink(String url) {
        Intent intent = getInstagrammIntent(url);

        if (!isInstagramIntentAvailable(this.getCurrentActivity(), intent)) {
            // getInstagrammIntent trimmed only its own copy of the URL, so the trailing slash is
            // removed again here before the last segment is taken.
            if (url.endsWith("/"))
                url = url.substring(0, url.length() - 1);
            intent = new Intent(Intent.ACTION_VIEW);
            String username = url.substring(url.lastIndexOf("/") + 1);
            intent.setData(Uri.parse("http://instagram.com/" + username));
        }

        this.getCurrentActivity().startActivity(intent);
    }

    /**
     * True when at least one activity declaring the default category accepts the intent.
     */
    private boolean isInstagramIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    private Intent getInstagrammIntent(String url) {
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        String username = url.substring(url.lastIndexOf("/") + 1);
        intent.setData(Uri.parse("http://instagram.com/_u/" + username));
        intent.setPackage("com.instagram.android");
        return intent;
    }

    private Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    /**
     * Returns the same listener instance that the constructor registered.
     */
    public LLInterfaces.ILLActivityListener getActivityListener() {
        return _activityListener;
    }

    public static void LLSharingManagerShare(ILLLibSetCallback callbackShare, ILLLibSetCallback callbackOpen, ILLLibSetCallback callbackDismiss, String text, String link) {
        getInstance().share(callbackShare, callbackOpen, callbackDismiss, text, link);
    }

    public static void LLSharingManagerShare(ILLLibSetCallback callbackShare, ILLLibSetCallback callbackOpen, ILLLibSetCallback callbackDismiss, byte[] text, String link) {
        getInstance().share(callbackShare, callbackOpen, callbackDismiss, text, link);
    }

    public static void LLSharingOpenInstagramLink(String link) {
        getInstance().openInstagramLink(link);
    }

    public static void LLSharingManagerInit() {
        getInstance().initialize();
    }
}
