/*
 * Empty subtype of BaseListener; only its type distinguishes its implementers.
 */
package com.branezo.listeners;

public interface ExtraListener extends BaseListener {
}
