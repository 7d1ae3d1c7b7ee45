package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Wraps a callback from the game. With SaveThread the callback runs on the thread that made the
 * proxy: directly when called there, else posted to that thread's looper.
 */
public class BeldaVelCallbackProxy implements ILLLibSetCallback {

    public enum HandlerMode {
        SaveThread
    }

    private final ILLLibSetCallback _callback;
    private final Handler _handler;

    public BeldaVelCallbackProxy(ILLLibSetCallback callback, HandlerMode handlerMode) {
        _callback = callback;
        Looper looper = Looper.myLooper();
        _handler = looper != null ? new Handler(looper) : null;
    }

    @Override
    public void OnCallback(final Object value) {
        if (_handler == null || _handler.getLooper() == Looper.myLooper()) {
            _callback.OnCallback(value);
        } else {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _callback.OnCallback(value);
                }
            });
        }
    }
}
