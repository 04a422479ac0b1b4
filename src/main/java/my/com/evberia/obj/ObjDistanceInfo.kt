/*
 * Stores two distances and two duration texts and formats them for display.
 */
package my.com.evberia.obj

class ObjDistanceInfo {
    private var dblDist1: Double? = 0.0
    private var dblDist2: Double? = 0.0

    var duration1 = ""
    var duration2 = ""

    var distance1: Double?
        get() = dblDist1
        set(dblDist1) {
            this.dblDist1 = dblDist1
        }

    var distance2: Double?
        get() = dblDist2
        set(dblDist2) {
            this.dblDist2 = dblDist2
        }

    val strDistance: String
        get() = dblDist1.toString() + " KM"

    val strDuration: String
        get() = if (duration2.length > 0 && duration1 != duration2) {
            duration1.replace("mins", "") + " - " + duration2
        } else duration1
}
