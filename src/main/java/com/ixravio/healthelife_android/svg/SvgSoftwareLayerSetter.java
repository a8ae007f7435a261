/*
 * Acts as a Glide listener for PictureDrawable loads into an ImageView: success switches the view
 * to a software layer, and failure returns it to no layer.
 */
package com.ixravio.healthelife_android.svg;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/** A PictureDrawable can't be drawn hardware-accelerated: its ImageView gets a software layer while it shows one. */
public class SvgSoftwareLayerSetter implements RequestListener<PictureDrawable> {
    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<PictureDrawable> target, boolean isFirstResource) {
        // Resetting matters when the same view earlier showed an SVG and kept its software layer.
        imageView(target).setLayerType(View.LAYER_TYPE_NONE, null);
        // False lets Glide go on with its usual handling, such as showing an error drawable.
        return false;
    }

    @Override
    public boolean onResourceReady(@NonNull PictureDrawable resource, @NonNull Object model, Target<PictureDrawable> target,
                                   @NonNull DataSource dataSource, boolean isFirstResource) {
        imageView(target).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return false;
    }

    private static ImageView imageView(Target<PictureDrawable> target) {
        // Only an ImageViewTarget works here; any other target type throws ClassCastException.
        return ((ImageViewTarget<?>) target).getView();
    }
}
