/*
 * Callback with two forms: no arguments, or two strings.
 */
package com.fennerio.utils;

public interface CallbackListener {
    void callBack();

    void callBack(String first, String second);
}
