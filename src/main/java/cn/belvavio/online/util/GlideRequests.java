package cn.belvavio.online.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.e_2;

public class GlideRequests extends com.bumptech.glide.i {
    public GlideRequests(@NonNull e_2 glide, @NonNull com.bumptech.glide.manager.h requestTracker, @NonNull com.bumptech.glide.manager.l treeNode) {
        super(glide, requestTracker, treeNode);
    }

    @NonNull
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder) super.d();
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> asType(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(this.a, this, resourceClass);
    }

    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Object object) {
        return (GlideRequestBuilder) super.b(object);
    }

    @Override
    protected void a(@NonNull com.bumptech.glide.request.d options) {
        if (options instanceof GlideRequestOptions) {
            super.a(options);
        } else {
            super.a((new GlideRequestOptions()).applyOptions(options));
        }
    }

    @NonNull
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder) super.c();
    }

    @Override
    public com.bumptech.glide.h b(@NonNull Class resourceClass) {
        return this.asType(resourceClass);
    }

    @Override
    public com.bumptech.glide.h b(@Nullable Object model) {
        return this.load(model);
    }

    @Override
    public com.bumptech.glide.h c() {
        return this.asDrawable();
    }

    @Override
    public com.bumptech.glide.h d() {
        return this.asBitmap();
    }
}
