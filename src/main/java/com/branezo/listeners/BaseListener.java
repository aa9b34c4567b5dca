/*
 * Empty marker interface with no methods; several listener interfaces extend it.
 */
package com.branezo.listeners;

public interface BaseListener {
}
