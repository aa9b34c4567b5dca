/*
 * Empty BaseListener subtype; implementers need supply no methods for it.
 */
package com.branezo.listeners;

public interface SecondaryListener extends BaseListener {
}
