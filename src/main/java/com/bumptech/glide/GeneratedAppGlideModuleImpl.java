/*
 * Connects Glide's generated module entry point to MyAppGlideModule, and makes Glide create an
 * AppRequestManager for every request manager. Glide finds this class by name and calls its
 * (Context) constructor. The options, the component registration and the manifest-parsing choice
 * all come from one MyAppGlideModule instance.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.priritro.mobile.language.base.AppRequestManager;
import com.priritro.mobile.language.base.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for MyAppGlideModule: Glide looks this class up by
 * name with a (Context) constructor, hands its options and components on to MyAppGlideModule and
 * builds every request manager as AppRequestManager.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * This one instance receives every delegated call below.
     */
    private final MyAppGlideModule appGlideModule;

    /**
     * The context is not used; MyAppGlideModule is built with its no-argument constructor.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set excludes no library modules from registration.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Glide asks this factory for each request manager, so each one it hands out is an
        // AppRequestManager built from the same four arguments.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
