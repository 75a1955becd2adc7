/*
 * Empty AppGlideModule subclass that adds no options or registrations of its own.
 */
package com.priritro.mobile.language.base;

import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {
}
