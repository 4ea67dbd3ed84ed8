/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing; its camera math is real.
 *
 * The FOV is jPCT's: twice the tangent of half the horizontal view angle (1.25 is about 64
 * degrees), kept within the limits that setFOVLimits gives.
 */
package com.threed.jpct;

public class Camera {
    /**
     * These planes are fixed here, whereas jPCT reads them from Config.nearPlane and
     * Config.farPlane, whose defaults are these values.
     */
    private static final float NEAR = 1f, FAR = 1000f;

    private Matrix back = new Matrix();
    private SimpleVector position = new SimpleVector();
    private float fov = 1.25f;
    private float minFOV = 0f, maxFOV = Float.MAX_VALUE;

    public void setPosition(SimpleVector position) {
        this.position = position;
    }

    /** The camera's rotation. */
    public void setBack(Matrix back) {
        this.back = back;
    }

    public Matrix getBack() {
        return back;
    }

    public void setFOVLimits(float lower, float upper) {
        minFOV = lower;
        maxFOV = upper;
    }

    public void setFOV(float fov) {
        this.fov = Math.max(minFOV, Math.min(maxFOV, fov));
    }

    public float getMinFOV() {
        return minFOV;
    }

    /**
     * The perspective projection for this buffer in jPCT's axes (transformToGL gives OpenGL's):
     * the horizontal view from the FOV, the vertical one kept to the buffer's aspect.
     */
    public Matrix getProjectionMatrix(FrameBuffer buffer) {
        float xScale = 2f / fov;
        float yScale = Config.autoMaintainAspectRatio ? xScale * buffer.getWidth() / buffer.getHeight() : xScale;
        float depth = -(FAR + NEAR) / (FAR - NEAR);
        float offset = -2f * FAR * NEAR / (FAR - NEAR);
        Matrix projection = new Matrix();
        // OpenGL's perspective, transposed for row vectors and turned into jPCT's axes.
        projection.setRow(0, xScale, 0f, 0f, 0f);
        projection.setRow(1, 0f, -yScale, 0f, 0f);
        projection.setRow(2, 0f, 0f, -depth, -1f);
        projection.setRow(3, 0f, 0f, -offset, 0f);
        return projection;
    }
}
