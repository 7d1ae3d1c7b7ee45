package com.beldavel.LLActivity;

/**
 * A callback the game hands in. The value is a Boolean, an Integer or a String, as each manager
 * documents.
 */
public interface ILLLibSetCallback {
    void OnCallback(Object value);
}
