/*
 * Adds no methods; implementing it also makes a class a BaseListener.
 */
package com.branezo.listeners;

public interface ExtendedListener extends BaseListener {
}
