package cn.belvavio.online.util;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class GlideRequestOptions extends com.bumptech.glide.request.d {
    public GlideRequestOptions() {
    }

    public GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.t();
    }

    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.b(sizeMultiplier);
    }

    public GlideRequestOptions overrideSize(int size) {
        return (GlideRequestOptions) super.d(size);
    }

    public GlideRequestOptions overrideDimensions(int width, int height) {
        return (GlideRequestOptions) super.b(width, height);
    }

    public GlideRequestOptions setPriority(Priority priority) {
        return (GlideRequestOptions) super.b(priority);
    }

    public GlideRequestOptions setDecodeFormat(DecodeFormat decodeFormat) {
        return (GlideRequestOptions) super.b(decodeFormat);
    }

    public GlideRequestOptions setSignature(com.bumptech.glide.load.c signature) {
        return (GlideRequestOptions) super.b(signature);
    }

    public <Y> GlideRequestOptions setOption(com.bumptech.glide.load.d<Y> option, Y value) {
        return (GlideRequestOptions) super.b(option, value);
    }

    public GlideRequestOptions setDiskCacheStrategy(com.bumptech.glide.load.engine.g strategy) {
        return (GlideRequestOptions) super.b(strategy);
    }

    public GlideRequestOptions setTransformation(com.bumptech.glide.load.h<Bitmap> transformation) {
        return (GlideRequestOptions) super.d(transformation);
    }

    public GlideRequestOptions setDownsampleStrategy(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.b(strategy);
    }

    public GlideRequestOptions applyOptions(com.bumptech.glide.request.d options) {
        return (GlideRequestOptions) super.b(options);
    }

    public GlideRequestOptions setResourceClass(Class<?> resourceClass) {
        return (GlideRequestOptions) super.b(resourceClass);
    }

    public <Y> GlideRequestOptions setResourceTransformation(Class<Y> resourceClass, com.bumptech.glide.load.h<Y> transformation) {
        return (GlideRequestOptions) super.b(resourceClass, transformation);
    }

    public GlideRequestOptions setOptionFlag(boolean optionFlag) {
        return (GlideRequestOptions) super.b(optionFlag);
    }

    public GlideRequestOptions disableTransitions() {
        return (GlideRequestOptions) super.s();
    }

    public GlideRequestOptions setOptionalTransformation(com.bumptech.glide.load.h<Bitmap> transformation) {
        return (GlideRequestOptions) super.c(transformation);
    }

    public GlideRequestOptions setPlaceholderId(int placeholderId) {
        return (GlideRequestOptions) super.c(placeholderId);
    }

    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.r();
    }

    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.q();
    }

    public GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.p();
    }

    public GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.o();
    }

    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.n();
    }

    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.m();
    }

    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.l();
    }

    public GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.k();
    }

    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.t();
    }

    @Override
    public com.bumptech.glide.request.d b(DownsampleStrategy downsampleStrategy) {
        return this.setDownsampleStrategy(downsampleStrategy);
    }

    @Override
    public com.bumptech.glide.request.d d(int size) {
        return this.overrideSize(size);
    }

    @Override
    public com.bumptech.glide.request.d b(Priority priority) {
        return this.setPriority(priority);
    }

    @Override
    public com.bumptech.glide.request.d b(com.bumptech.glide.load.engine.g strategy) {
        return this.setDiskCacheStrategy(strategy);
    }

    @Override
    public com.bumptech.glide.request.d b(boolean optionFlag) {
        return this.setOptionFlag(optionFlag);
    }

    @Override
    public com.bumptech.glide.request.d b(com.bumptech.glide.load.c signature) {
        return this.setSignature(signature);
    }

    @Override
    public com.bumptech.glide.request.d b(float sizeMultiplier) {
        return this.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public com.bumptech.glide.request.d b(int width, int height) {
        return this.overrideDimensions(width, height);
    }

    @Override
    public com.bumptech.glide.request.d b(Class resourceClass, com.bumptech.glide.load.h transformation) {
        return this.setResourceTransformation(resourceClass, transformation);
    }

    @Override
    public com.bumptech.glide.request.d c(int placeholderId) {
        return this.setPlaceholderId(placeholderId);
    }

    @Override
    public com.bumptech.glide.request.d b(com.bumptech.glide.request.d options) {
        return this.applyOptions(options);
    }

    @Override
    public com.bumptech.glide.request.d k() {
        return this.dontTransform();
    }

    @Override
    public com.bumptech.glide.request.d b(Class resourceClass) {
        return this.setResourceClass(resourceClass);
    }

    @Override
    public com.bumptech.glide.request.d d(com.bumptech.glide.load.h transformation) {
        return this.setTransformation(transformation);
    }

    @Override
    public com.bumptech.glide.request.d c(com.bumptech.glide.load.h transformation) {
        return this.setOptionalTransformation(transformation);
    }

    @Override
    public com.bumptech.glide.request.d t() {
        return this.cloneOptions();
    }

    @Override
    public com.bumptech.glide.request.d b(DecodeFormat decodeFormat) {
        return this.setDecodeFormat(decodeFormat);
    }

    @Override
    public com.bumptech.glide.request.d r() {
        return this.centerCrop();
    }

    @Override
    public com.bumptech.glide.request.d p() {
        return this.fitCenter();
    }

    @Override
    public com.bumptech.glide.request.d o() {
        return this.circleCrop();
    }

    @Override
    public com.bumptech.glide.request.d s() {
        return this.disableTransitions();
    }

    @Override
    public com.bumptech.glide.request.d b(com.bumptech.glide.load.d option, Object value) {
        return this.setOption(option, value);
    }

    @Override
    public com.bumptech.glide.request.d q() {
        return this.centerInside();
    }

    @Override
    public com.bumptech.glide.request.d m() {
        return this.optionalFitCenter();
    }

    @Override
    public com.bumptech.glide.request.d l() {
        return this.optionalCenterInside();
    }

    @Override
    public com.bumptech.glide.request.d n() {
        return this.optionalCenterCrop();
    }
}
