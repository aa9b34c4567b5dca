/*
 * Single-method callback interface, so a lambda or method reference can implement it.
 */
package com.branezo.listeners;

public interface EventCallback {
    /**
     * Takes no arguments and returns nothing, so any effect must be a side effect.
     */
    void onEvent();
}
