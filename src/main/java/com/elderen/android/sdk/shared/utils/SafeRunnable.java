/*
 * A unit of work like Runnable, except that run may throw checked exceptions for the caller to
 * handle.
 */
package com.elderen.android.sdk.shared.utils;

/**
 * A piece of work that may throw.
 */
public interface SafeRunnable {
    void run() throws Exception;
}
