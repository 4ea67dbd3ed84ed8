package com.rallazo.sibko.jcpttest;

/**
 * Holds the head's 4x4 view matrix, which the head tracker fills in place each frame.
 */
public class HeadTransform {
    private final float[] headView = new float[16];

    public HeadTransform() {
        android.opengl.Matrix.setIdentityM(headView, 0);
    }

    /**
     * The array itself, not a copy: writes through it change this transform's view.
     */
    public float[] getHeadView() {
        return headView;
    }
}
