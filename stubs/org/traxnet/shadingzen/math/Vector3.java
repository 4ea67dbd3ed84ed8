/*
 * Stand-in for ShadingZen's Vector3, which no registry serves; written from the app's calls.
 */
package org.traxnet.shadingzen.math;

public class Vector3 {
    public float x, y, z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
