/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing.
 */
package com.threed.jpct;

public class World {
    private final Camera camera = new Camera();

    public Camera getCamera() {
        return camera;
    }

    public void addObject(Object3D object) {
    }

    public void renderScene(FrameBuffer buffer) {
    }

    public void draw(FrameBuffer buffer) {
    }
}
