/*
 * A Glide RequestOptions subclass that keeps option chains typed. Each named method forwards to
 * the matching RequestOptions method through super and casts the result back. The @Override
 * methods route base-class entry points such as override, priority, transform, apply and set to
 * those named methods, so a call through either type ends in the same super call.
 * GlideRequestBuilder and GlideRequests create instances of it to hold per-request settings.
 */
package cn.belvavio.online.util;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions {
    public GlideRequestOptions() {
    }

    public GlideRequestOptions cloneOptions() {
        // Each cast in this class relies on the base method returning this object or a copy of it,
        // since both keep the GlideRequestOptions class.
        return (GlideRequestOptions) super.clone();
    }

    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Scales the loaded size by the factor, so 0.5 loads a 400-pixel target at 200 pixels.
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public GlideRequestOptions overrideSize(int size) {
        // A single size sets width and height alike, so overrideSize(100) asks for the same 100 by
        // 100 load as overrideDimensions(100, 100).
        return (GlideRequestOptions) super.override(size);
    }

    public GlideRequestOptions overrideDimensions(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    public GlideRequestOptions setPriority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    public GlideRequestOptions setDecodeFormat(DecodeFormat decodeFormat) {
        return (GlideRequestOptions) super.format(decodeFormat);
    }

    public GlideRequestOptions setSignature(com.bumptech.glide.load.Key signature) {
        return (GlideRequestOptions) super.signature(signature);
    }

    public <Y> GlideRequestOptions setOption(com.bumptech.glide.load.Option<Y> option, Y value) {
        // The type parameter ties value to the option's type, so a mismatch fails to compile here,
        // unlike the raw set override further down.
        return (GlideRequestOptions) super.set(option, value);
    }

    public GlideRequestOptions setDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    public GlideRequestOptions setTransformation(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    public GlideRequestOptions setDownsampleStrategy(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    public GlideRequestOptions applyOptions(com.bumptech.glide.request.RequestOptions options) {
        // Copies the settings of options onto this object. GlideRequestBuilder and GlideRequests
        // use it to turn plain RequestOptions into this class.
        return (GlideRequestOptions) super.apply(options);
    }

    public GlideRequestOptions setResourceClass(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    public <Y> GlideRequestOptions setResourceTransformation(Class<Y> resourceClass, com.bumptech.glide.load.Transformation<Y> transformation) {
        // Registers the transformation only for decoded resources of resourceClass, whereas
        // setTransformation takes a Bitmap transformation.
        return (GlideRequestOptions) super.transform(resourceClass, transformation);
    }

    public GlideRequestOptions setSkipMemoryCache(boolean skip) {
        return (GlideRequestOptions) super.skipMemoryCache(skip);
    }

    public GlideRequestOptions disableTransitions() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    public GlideRequestOptions setOptionalTransformation(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        // Unlike setTransformation, the optional form is skipped for resource types the
        // transformation cannot handle instead of causing a failure.
        return (GlideRequestOptions) super.optionalTransform(transformation);
    }

    public GlideRequestOptions setPlaceholderId(int placeholderId) {
        return (GlideRequestOptions) super.placeholder(placeholderId);
    }

    public GlideRequestOptions centerCrop() {
        // These crop and fit methods override the base versions with a narrower return type, so
        // calls made through a RequestOptions reference also land here.
        return (GlideRequestOptions) super.centerCrop();
    }

    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    public GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    public GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    public GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    /**
     * Declared with the narrower return type so callers need no cast. cloneOptions does the same
     * work.
     */
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    /**
     * From here down, each base-class method is overridden to call its named counterpart, which
     * then calls super, so no pair loops back into itself.
     */
    @Override
    public com.bumptech.glide.request.RequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return this.setDownsampleStrategy(downsampleStrategy);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions override(int size) {
        return this.overrideSize(size);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions priority(Priority priority) {
        return this.setPriority(priority);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return this.setDiskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions skipMemoryCache(boolean skip) {
        return this.setSkipMemoryCache(skip);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions signature(com.bumptech.glide.load.Key signature) {
        return this.setSignature(signature);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions override(int width, int height) {
        return this.overrideDimensions(width, height);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions transform(Class resourceClass, com.bumptech.glide.load.Transformation transformation) {
        return this.setResourceTransformation(resourceClass, transformation);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions placeholder(int placeholderId) {
        return this.setPlaceholderId(placeholderId);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions apply(com.bumptech.glide.request.RequestOptions options) {
        return this.applyOptions(options);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions decode(Class resourceClass) {
        return this.setResourceClass(resourceClass);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions transform(com.bumptech.glide.load.Transformation transformation) {
        return this.setTransformation(transformation);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions optionalTransform(com.bumptech.glide.load.Transformation transformation) {
        return this.setOptionalTransformation(transformation);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions format(DecodeFormat decodeFormat) {
        return this.setDecodeFormat(decodeFormat);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions dontAnimate() {
        return this.disableTransitions();
    }

    @Override
    public com.bumptech.glide.request.RequestOptions set(com.bumptech.glide.load.Option option, Object value) {
        return this.setOption(option, value);
    }
}
