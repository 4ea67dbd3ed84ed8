/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing.
 */
package com.threed.jpct;

public class FrameBuffer {
    private final int width, height;

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void clear() {
    }

    public void clear(RGBColor color) {
    }

    public void display() {
    }

    public void flush() {
    }
}
