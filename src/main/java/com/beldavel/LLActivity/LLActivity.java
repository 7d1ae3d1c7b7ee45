package com.beldavel.LLActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldavel.LLActivity.util.LLInterfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity. The plug-in managers reach it through selfInstance and add their listeners
 * with AddHandler; each lifecycle call and activity result is handed on to every listener.
 */
public class LLActivity extends Activity {
    public static LLActivity selfInstance;

    // The managers are singletons that add their listener once, so the listeners outlive any one
    // activity instance.
    private static final List<LLInterfaces.ILLActivityListener> _handlers = new ArrayList<>();

    public static Activity getSelfInstance() {
        return selfInstance;
    }

    public void AddHandler(LLInterfaces.ILLActivityListener handler) {
        _handlers.add(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfInstance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            handler.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            handler.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            handler.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            handler.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
