package com.beldavel.LLActivity.util;

import android.content.Intent;

public class LLInterfaces {

    /**
     * Hears LLActivity's lifecycle and activity results once added with LLActivity.AddHandler.
     */
    public interface ILLActivityListener {
        void onResume();

        void onPause();

        void onStop();

        void onDestroy();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
