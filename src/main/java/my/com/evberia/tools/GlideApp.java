package my.com.evberia.tools;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API (the part Glide's annotation processor generates for
 * CustomGlideModule). with returns GlideRequests, whose requests are GlideRequest.
 */
public final class GlideApp {
    private GlideApp() {
    }

    /**
     * The requests follow the lifecycle of the activity or fragment behind context, as with
     * Glide.with. The cast holds because GeneratedAppGlideModuleImpl makes Glide build every
     * request manager as GlideRequests.
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
