package cn.belvavio.online.util;

import android.content.Context;

import cn.belvavio.online.R;

import com.bumptech.glide.load.DecodeFormat;

/**
 * hint: GlideModule 允许应用程序调整 Glide 的一些核心配置选项
 * Glide模块
 */
public class GlideConfigModule extends com.bumptech.glide.c.a_2 {
    com.bumptech.glide.request.d requestOptions = new com.bumptech.glide.request.d();

    @Override
    public void a(Context context, com.bumptech.glide.f builder) {
        requestOptions.b(com.bumptech.glide.load.engine.g.d)
                .c(R.drawable.ic_photo_black_24dp)
                .b(DecodeFormat.PREFER_RGB_565);
        builder.a(requestOptions);
    }
}
