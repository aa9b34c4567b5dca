/*
 * Declares nothing beyond BaseListener; it serves purely as a type tag.
 */
package com.branezo.listeners;

public interface FinalListener extends BaseListener {
}
