/*
 * SOS entry whose integer id defaults to 0; all text fields start null.
 */
package my.com.evberia.obj

class ObjSOS{
    var id: Int = 0
    var recid: String? = null
    var sosDate: String? = null
    var sosTaxiNo: String? = null
    var sosAddress: String? = null
    var sosMsg: String? = null
}
