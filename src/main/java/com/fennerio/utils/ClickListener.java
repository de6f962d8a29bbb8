/*
 * Single callback with no arguments, fired on a click.
 */
package com.fennerio.utils;

public interface ClickListener {
    void OnClicked();
}
