/*
 * Street hailing result strings, all non-null and initially empty.
 */
package my.com.evberia.obj

class ObjStreetHailing{

    var strReturn: String = ""
    var strStreetRECID: String = ""
    var strOrderID: String = ""
    var strErrMessage: String = ""
}
