/*
 * Stand-in for ShadingZen's Vector4, which no registry serves; written from the app's calls.
 */
package org.traxnet.shadingzen.math;

public class Vector4 {
    public float x, y, z, w;

    public Vector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
