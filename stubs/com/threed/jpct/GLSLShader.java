/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing.
 */
package com.threed.jpct;

public class GLSLShader {
    public GLSLShader(String vertexSource, String fragmentSource) {
    }
}
