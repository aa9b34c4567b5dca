/*
 * Adds no methods; any TertiaryListener can be passed where BaseListener is expected.
 */
package com.branezo.listeners;

public interface TertiaryListener extends BaseListener {
}
