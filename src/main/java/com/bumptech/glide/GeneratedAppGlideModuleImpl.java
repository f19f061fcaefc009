package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import cn.belvavio.online.util.GlideConfigModule;
import cn.belvavio.online.util.GlideRequests;

/**
 * The module Glide 4.2 looks up by this name (normally written by Glide's annotation processor): applies the
 * app's GlideConfigModule and has Glide build every RequestManager as the app's GlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlideConfigModule appGlideModule = new GlideConfigModule();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // All options come from the app's GlideConfigModule.
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // No manifest-declared modules are excluded.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Every manager Glide builds is a GlideRequests, so the app's typed request API is always
        // available.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode) {
                return new GlideRequests(glide, lifecycle, treeNode);
            }
        };
    }
}
