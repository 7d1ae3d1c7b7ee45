/*
 * Initializes Fabric with the Crashlytics and Answers kits against the app's current activity, as
 * a single lazily created instance. LLFabricManagerInit is the only public entry point: its first
 * call creates the instance, and the constructor registers an activity listener with
 * LLActivity.selfInstance. That activity must therefore exist before the first call. Every
 * listener callback is empty, and onActivityResult returns false.
 */
package com.beldavel.LLFabricManager;

import android.app.Activity;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;

import io.fabric.sdk.android.Fabric;

public class LLFabricManager {
	
	private static final String TAG = "LLFabricManager";

	private static LLFabricManager getInstance()
	{
		return LLFabricManager.Singleton.getInstance();
	}

    private LLFabricManager() {
		
        LLCustomDebug.logDebug(TAG, "Start LLFabricManager");
		// LLActivity.selfInstance must already be set here. The listener is non-null at this point
		// because field initializers run before the constructor body, even though the field is
		// declared further down.
		LLActivity.selfInstance.AddHandler(_activityListener);
    }
	
    private void initialize(boolean bDebuggable) {
        
        LLCustomDebug.logDebug(TAG, "LLFabricManager initialize");
        
        // The builder takes the current activity as its context, so this also depends on
        // LLActivity.selfInstance being set.
        Fabric fabric = new Fabric.Builder(getCurrentActivity())
            .kits(new Crashlytics(), new Answers())
            .debuggable(bDebuggable)
            .build();
        Fabric.with(fabric);
    }
    
    private Activity getCurrentActivity()
	{
		return LLActivity.selfInstance;
	}

    public LLInterfaces.ILLActivityListener getActivityListener()
	{
		return _activityListener;
	}

    /**
     * The holder class is initialized on first access, so the manager and its listener
     * registration are created exactly once, on the first getInstance call, with JVM class
     * initialization making that thread-safe.
     */
    private static class Singleton {
        private static final LLFabricManager instance = new LLFabricManager();
        private static LLFabricManager getInstance() {
            return instance;
        }
    }

    private LLInterfaces.ILLActivityListener _activityListener = new LLInterfaces.ILLActivityListener() {

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			return false;
        }
    };
	
    /**
     * Each call builds a new Fabric with the given debug flag and passes it to Fabric.with.
     */
    public static void LLFabricManagerInit(boolean bDebuggable) {
        LLFabricManager.getInstance().initialize(bDebuggable);
    }
}
