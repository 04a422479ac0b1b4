package my.com.evberia.camera

/**
 * A camera preview or picture size in pixels, as the camera reports it (landscape first).
 */
class Size(val width: Int, val height: Int)
