/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing.
 */
package com.threed.jpct.util;

public class MemoryHelper {
    public static void compact() {
    }
}
