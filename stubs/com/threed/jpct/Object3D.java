/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing.
 */
package com.threed.jpct;

public class Object3D {
    public void calcTextureWrapSpherical() {
    }

    public void setTexture(String name) {
    }

    public void invert() {
    }

    public void strip() {
    }

    public void build() {
    }

    public void setShader(GLSLShader shader) {
    }
}
