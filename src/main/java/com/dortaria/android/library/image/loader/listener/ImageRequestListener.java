/*
 * Callbacks for an image load: a ready resource of type R, or the cause of a failure.
 */
package com.dortaria.android.library.image.loader.listener;

public interface ImageRequestListener<R> {

    boolean onResourceReady(R resource);

    boolean onLoadFailed(Throwable e);

}
