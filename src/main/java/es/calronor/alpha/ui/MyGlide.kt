/*
 * Empty AppGlideModule marked with @GlideModule, so Glide's annotation processor generates the
 * app's GlideApp API.
 */
package es.calronor.alpha.ui

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyGlide : AppGlideModule()
