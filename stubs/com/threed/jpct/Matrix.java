/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing. The matrix math is real.
 *
 * A 4x4 matrix for row vectors (v * M), as jPCT keeps them: the rotation's axes are its first
 * three rows.
 */
package com.threed.jpct;

public class Matrix {
    final float[][] mat = new float[4][4];

    /** An identity matrix. */
    public Matrix() {
        for (int i = 0; i < 4; i++) {
            mat[i][i] = 1f;
        }
    }

    public void setRow(int row, float v1, float v2, float v3, float v4) {
        mat[row][0] = v1;
        mat[row][1] = v2;
        mat[row][2] = v3;
        mat[row][3] = v4;
    }

    public Matrix cloneMatrix() {
        Matrix copy = new Matrix();
        for (int i = 0; i < 4; i++) {
            System.arraycopy(mat[i], 0, copy.mat[i], 0, 4);
        }
        return copy;
    }

    /** The 16 values row by row, which OpenGL reads as the column-major transposed matrix. */
    public float[] getDump() {
        float[] dump = new float[16];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(mat[i], 0, dump, i * 4, 4);
        }
        return dump;
    }

    /**
     * jPCT's axes are OpenGL's turned 180 degrees about x (y down, z into the screen): this applies
     * that turn, negating the y and z columns.
     */
    public void transformToGL() {
        for (int i = 0; i < 4; i++) {
            mat[i][1] = -mat[i][1];
            mat[i][2] = -mat[i][2];
        }
    }

    public SimpleVector getXAxis() {
        return new SimpleVector(mat[0][0], mat[0][1], mat[0][2]);
    }
}
