/*
 * Rating value starting at 0, plus a suggestion list that starts empty.
 */
package my.com.evberia.obj

import java.util.ArrayList

class ObjRating {
    var rating: Int? = 0
    var suggestion = ArrayList<ObjSuggestion>()
}
