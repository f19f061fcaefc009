/*
 * Sets Glide's default request options when Glide is built: decoded resources are kept in the disk
 * cache, a photo drawable shows while loading, and bitmaps prefer the RGB_565 format.
 */
package cn.belvavio.online.util;

import android.content.Context;

import cn.belvavio.online.R;

import com.bumptech.glide.load.DecodeFormat;

/**
 * hint: GlideModule 允许应用程序调整 Glide 的一些核心配置选项
 * Glide模块
 */
public class GlideConfigModule extends com.bumptech.glide.module.AppGlideModule {
    com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions();

    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        // The field is changed in place and then installed as the default, so requests inherit
        // these settings unless they override them.
        requestOptions.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.ic_photo_black_24dp)
                .format(DecodeFormat.PREFER_RGB_565);
        builder.setDefaultRequestOptions(requestOptions);
    }
}
