package cn.belvavio.online.util;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.e_2;

public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.h<TranscodeType> {
    GlideRequestBuilder(@NonNull e_2 glide, @NonNull com.bumptech.glide.i requestManager,
                        @NonNull Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    public GlideRequestBuilder<TranscodeType> centerCrop() {
        if (this.e() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.e()).centerCrop();
        } else {
            this.b = (new GlideRequestOptions()).applyOptions(this.b).centerCrop();
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestBuilder) super.b(sizeMultiplier);
    }

    public GlideRequestBuilder<TranscodeType> overrideSize(int size) {
        if (this.e() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.e()).overrideSize(size);
        } else {
            this.b = (new GlideRequestOptions()).applyOptions(this.b).overrideSize(size);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> transitionOptions(@NonNull com.bumptech.glide.j<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder) super.b(transitionOptions);
    }

    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.g strategy) {
        if (this.e() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.e()).setDiskCacheStrategy(strategy);
        } else {
            this.b = (new GlideRequestOptions()).applyOptions(this.b).setDiskCacheStrategy(strategy);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> transform(@NonNull com.bumptech.glide.load.h<Bitmap> transformation) {
        if (this.e() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.e()).setTransformation(transformation);
        } else {
            this.b = (new GlideRequestOptions()).applyOptions(this.b).setTransformation(transformation);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.d requestOptions) {
        return (GlideRequestBuilder) super.b(requestOptions);
    }

    public GlideRequestBuilder<TranscodeType> loadModel(@Nullable Object model) {
        return (GlideRequestBuilder) super.b(model);
    }

    public GlideRequestBuilder<TranscodeType> loadUrl(@Nullable String url) {
        return (GlideRequestBuilder) super.b(url);
    }

    public GlideRequestBuilder<TranscodeType> circleCrop() {
        if (this.e() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.e()).circleCrop();
        } else {
            this.b = (new GlideRequestOptions()).applyOptions(this.b).circleCrop();
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
        if (this.e() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.e()).setPlaceholderId(resourceId);
        } else {
            this.b = (new GlideRequestOptions()).applyOptions(this.b).setPlaceholderId(resourceId);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        return (GlideRequestBuilder) super.d();
    }

    @Override
    public com.bumptech.glide.h d() {
        return this.cloneRequest();
    }

    @Override
    public com.bumptech.glide.h b(String url) {
        return this.loadUrl(url);
    }

    @Override
    public com.bumptech.glide.h b(com.bumptech.glide.j transitionOptions) {
        return this.transitionOptions(transitionOptions);
    }

    @Override
    public com.bumptech.glide.h b(Object model) {
        return this.loadModel(model);
    }

    @Override
    public com.bumptech.glide.h b(com.bumptech.glide.request.d requestOptions) {
        return this.apply(requestOptions);
    }

    @Override
    public com.bumptech.glide.h b(float sizeMultiplier) {
        return this.sizeMultiplier(sizeMultiplier);
    }

    public Object clone() {
        return this.cloneRequest();
    }
}
