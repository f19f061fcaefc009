/*
 * A Glide RequestManager whose builders come out as GlideRequestBuilder and whose stored options
 * are always GlideRequestOptions. asBitmap, load and asDrawable call the base methods and cast
 * their results.
 */
package cn.belvavio.online.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;

public class GlideRequests extends com.bumptech.glide.RequestManager {
    public GlideRequests(@NonNull Glide glide, @NonNull com.bumptech.glide.manager.Lifecycle lifecycle, @NonNull com.bumptech.glide.manager.RequestManagerTreeNode treeNode) {
        super(glide, lifecycle, treeNode);
    }

    @NonNull
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder) super.asBitmap();
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> asType(@NonNull Class<ResourceType> resourceClass) {
        // Builds the typed builder directly with this manager's Glide instance. as() below routes
        // here, so base code that makes builders through as() gets a GlideRequestBuilder, which
        // the casts in this class rely on.
        return new GlideRequestBuilder<>(this.glide, this, resourceClass);
    }

    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Object object) {
        return (GlideRequestBuilder) super.load(object);
    }

    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions options) {
        // Plain options are copied into a new GlideRequestOptions before being stored, so code
        // that reads them back can treat them as that type.
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions((new GlideRequestOptions()).applyOptions(options));
        }
    }

    @NonNull
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder) super.asDrawable();
    }

    @Override
    public com.bumptech.glide.RequestBuilder as(@NonNull Class resourceClass) {
        return this.asType(resourceClass);
    }
}
