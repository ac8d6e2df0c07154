/*
 * Holds the single ILoader the app chooses, in a lazily created singleton. setLoader must run
 * before getDefaultLoader or getLoader, which return null until then, and it returns the singleton
 * for chaining.
 */
package com.dortaria.android.library.image.loader;

public class ImageLoader {
    private static ImageLoader instance;
    private ILoader loader;

    public static ILoader getDefaultLoader() {
        return getInstance().loader;
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public ImageLoader setLoader(ILoader loader) {
        this.loader = loader;
        return this;
    }

    public ILoader getLoader() {
        return loader;
    }
}
