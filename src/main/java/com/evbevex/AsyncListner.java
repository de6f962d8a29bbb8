/*
 * Callback that hands back one string result when asynchronous work finishes.
 */
package com.evbevex;

import java.util.EventListener;

public interface AsyncListner extends EventListener {
    void onComplete(String result);
}
