/*
 * Implementations re-read Realm themselves, since nothing is passed in.
 */
package com.syririo.app;

/**
 * Told when AppController.update() has stored fresh data.
 */
public interface OnDoneListener {
    void onDone();
}
