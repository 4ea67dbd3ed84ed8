/*
 * Stand-in for ShadingZen's math helpers, which no registry serves; written from the app's calls.
 */
package org.traxnet.shadingzen.math;

public class MathUtil {
    public static float toDegrees(float radians) {
        return (float) Math.toDegrees(radians);
    }
}
