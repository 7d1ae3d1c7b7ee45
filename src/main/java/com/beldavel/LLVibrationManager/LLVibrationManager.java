/*
 * Plays one-shot vibrations through a single lazily created manager. The static entry point gets
 * that manager, which reads the Vibrator service from the activity stored in
 * LLActivity.selfInstance. On API 26 and up it vibrates with the requested amplitude, while older
 * devices ignore amplitude.
 */
package com.beldavel.LLVibrationManager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;

public class LLVibrationManager {
    private static final String TAG = "LLVibrationManager";
    Vibrator vibrator;
    private static LLVibrationManager getInstance() {
        return Singleton.getInstance();
    }
    /**
     * The activity is read once, so LLActivity.selfInstance must be set before the first call.
     */
    private LLVibrationManager() {
        LLCustomDebug.logDebug(TAG, "Start LLVibrationManager");
        vibrator = (Vibrator) getCurrentActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }
    private void playVibration(long vibrationPlayTime, int amplitude, boolean isLegacyVibration) {
        // For example, (200, 128, true) does nothing on API 25 but vibrates 200 ms at amplitude
        // 128 on API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // API 26 未満では、レガシー振動でない場合のみ「Vibrator#vibrate(long milliseconds)」で振動する
            if (!isLegacyVibration) {
                vibrator.vibrate(vibrationPlayTime);
            }
        } else {
            // API 26 以降は VibrationEffect で振幅を指定して振動する
            vibrator.vibrate(getVibrationEffect(vibrationPlayTime, amplitude));
        }
    }
    /**
     * createOneShot rejects a non-positive duration or an amplitude outside 1 to 255 other than
     * DEFAULT_AMPLITUDE.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    VibrationEffect getVibrationEffect(long vibrationPlayTime, int amplitude) {
        Log.d(TAG, "getVibrationEffect: play");
        return VibrationEffect.createOneShot(vibrationPlayTime, amplitude);
    }

    private Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    public static void LLVibrationManagerPlayVibration(long vibrationPlayTime, int amplitude, boolean isLegacyVibration) {
        LLVibrationManager llVibrationManager = LLVibrationManager.getInstance();
        llVibrationManager.playVibration(vibrationPlayTime, amplitude, isLegacyVibration);
    }

    /**
     * The holder class is initialized on first access, which delays construction until the first
     * vibration.
     */
    private static class Singleton {
        private static final LLVibrationManager instance = new LLVibrationManager();
        private static LLVibrationManager getInstance() {
            return instance;
        }
    }
}
