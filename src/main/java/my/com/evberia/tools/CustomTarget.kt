package my.com.evberia.tools

/**
 * Glide's own target for loads that are not shown in an ImageView: onResourceReady and
 * onLoadCleared are to be written, onLoadFailed may be.
 */
typealias CustomTarget<T> = com.bumptech.glide.request.target.CustomTarget<T>
