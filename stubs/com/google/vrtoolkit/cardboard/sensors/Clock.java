/*
 * Replacement for Cardboard's Clock, which no registry serves; written from the app's calls.
 */
package com.google.vrtoolkit.cardboard.sensors;

public interface Clock {
    long nanoTime();
}
