/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing. The vector math is real.
 */
package com.threed.jpct;

public class SimpleVector {
    public float x, y, z;

    public SimpleVector() {
    }

    public SimpleVector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public SimpleVector(double x, double y, double z) {
        this((float) x, (float) y, (float) z);
    }

    public void scalarMul(float scalar) {
        x *= scalar;
        y *= scalar;
        z *= scalar;
    }
}
