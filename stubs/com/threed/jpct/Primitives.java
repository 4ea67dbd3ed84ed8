/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing.
 */
package com.threed.jpct;

public class Primitives {
    /**
     * scale is ignored here, whereas jPCT builds a cube of that size.
     */
    public static Object3D getCube(float scale) {
        return new Object3D();
    }
}
