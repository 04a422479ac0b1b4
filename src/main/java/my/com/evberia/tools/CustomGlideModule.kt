/*
 * Empty app-level Glide module, annotated so Glide's annotation processor picks it up.
 */
package my.com.evberia.tools

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class CustomGlideModule : AppGlideModule()
