/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing.
 */
package com.threed.jpct;

public class Config {
    public static boolean autoMaintainAspectRatio = true;
    public static int glDebugLevel = 0;
    /** Which half of the frame buffer the next draw goes to: 0 left, 1 right. */
    public static float viewportOffsetX = 0f;
}
