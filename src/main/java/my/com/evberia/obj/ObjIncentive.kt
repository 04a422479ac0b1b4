/*
 * Pairs a month label with a list of incentive entries.
 */
package my.com.evberia.obj

import java.util.ArrayList

class ObjIncentive {

    var month: String? = null

    var incentiveDetailList = ArrayList<ObjIncentiveData>()
}
