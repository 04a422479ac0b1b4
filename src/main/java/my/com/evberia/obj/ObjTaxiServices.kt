/*
 * Taxi service entry with nullable icon and title; isDriverEnable stays true unless cleared.
 */
package my.com.evberia.obj

class ObjTaxiServices{
    var icon: String? = null
    var strTaxiTitle: String? = null
    var isDriverEnable = true
}
