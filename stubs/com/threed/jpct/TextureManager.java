/*
 * Stand-in for jPCT-AE (3D engine and renderer), which no registry serves; written from the
 * app's calls. It draws nothing.
 */
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private static final TextureManager instance = new TextureManager();
    private final Map<String, Texture> textures = new HashMap<String, Texture>();

    public static TextureManager getInstance() {
        return instance;
    }

    public void flush() {
        textures.clear();
    }

    public void addTexture(String name, Texture texture) {
        if (textures.containsKey(name)) {
            throw new RuntimeException("A texture with the name '" + name + "' has been declared twice!");
        }
        textures.put(name, texture);
    }
}
