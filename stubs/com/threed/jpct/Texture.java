/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing.
 */
package com.threed.jpct;

public class Texture {
    public Texture(int width, int height) {
    }

    /** Uses a texture that lives outside jPCT, such as a video's external OES texture. */
    public void setExternalId(int id, int target) {
    }
}
