/*
 * A Glide RequestBuilder whose chained calls stay typed as GlideRequestBuilder. Option setters
 * such as centerCrop, circleCrop, overrideSize, placeholder, diskCacheStrategy and transform make
 * sure the builder's options are a GlideRequestOptions, call that class's matching method and
 * store the result back in requestOptions. load, thumbnail, transition, apply and clone call the
 * base class and cast the result. The base-class overrides at the end route into these typed
 * methods, so calls through either type behave the same.
 */
package cn.belvavio.online.util;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;

public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> {
    /**
     * Package-private, so builders are made from this package, as GlideRequests.asType does.
     */
    GlideRequestBuilder(@NonNull Glide glide, @NonNull com.bumptech.glide.RequestManager requestManager,
                        @NonNull Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    public GlideRequestBuilder<TranscodeType> centerCrop() {
        // Options that are already a GlideRequestOptions are changed directly. Otherwise a new
        // GlideRequestOptions first copies the existing options through applyOptions, so settings
        // made earlier in the chain are kept. The other option setters below repeat this two-way
        // pattern.
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).centerCrop();
        } else {
            this.requestOptions = (new GlideRequestOptions()).applyOptions(this.requestOptions).centerCrop();
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> thumbnailMultiplier(float sizeMultiplier) {
        // A multiplier of 0.25 asks Glide to also load a thumbnail at a quarter of the target
        // size. The cast holds only while the base call returns a GlideRequestBuilder.
        return (GlideRequestBuilder) super.thumbnail(sizeMultiplier);
    }

    public GlideRequestBuilder<TranscodeType> overrideSize(int size) {
        // One value sets both width and height, so 200 requests a load of 200 by 200 pixels.
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).overrideSize(size);
        } else {
            this.requestOptions = (new GlideRequestOptions()).applyOptions(this.requestOptions).overrideSize(size);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> transitionOptions(@NonNull com.bumptech.glide.TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder) super.transition(transitionOptions);
    }

    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).setDiskCacheStrategy(strategy);
        } else {
            this.requestOptions = (new GlideRequestOptions()).applyOptions(this.requestOptions).setDiskCacheStrategy(strategy);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).setTransformation(transformation);
        } else {
            this.requestOptions = (new GlideRequestOptions()).applyOptions(this.requestOptions).setTransformation(transformation);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.RequestOptions requestOptions) {
        return (GlideRequestBuilder) super.apply(requestOptions);
    }

    public GlideRequestBuilder<TranscodeType> loadModel(@Nullable Object model) {
        return (GlideRequestBuilder) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> loadUrl(@Nullable String url) {
        return (GlideRequestBuilder) super.load(url);
    }

    public GlideRequestBuilder<TranscodeType> circleCrop() {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).circleCrop();
        } else {
            this.requestOptions = (new GlideRequestOptions()).applyOptions(this.requestOptions).circleCrop();
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).setPlaceholderId(resourceId);
        } else {
            this.requestOptions = (new GlideRequestOptions()).applyOptions(this.requestOptions).setPlaceholderId(resourceId);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        // Copies the builder so the copy can be changed without touching this one. The cast
        // depends on the base clone keeping the runtime class.
        return (GlideRequestBuilder) super.clone();
    }

    /**
     * Each override below calls its typed counterpart, which calls super rather than the override,
     * so the pair never recurses.
     */
    @Override
    public com.bumptech.glide.RequestBuilder clone() {
        return this.cloneRequest();
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(String url) {
        return this.loadUrl(url);
    }

    @Override
    public com.bumptech.glide.RequestBuilder transition(com.bumptech.glide.TransitionOptions transitionOptions) {
        return this.transitionOptions(transitionOptions);
    }

    @Override
    public com.bumptech.glide.RequestBuilder load(Object model) {
        return this.loadModel(model);
    }

    @Override
    public com.bumptech.glide.RequestBuilder thumbnail(float sizeMultiplier) {
        return this.thumbnailMultiplier(sizeMultiplier);
    }
}
