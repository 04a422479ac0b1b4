/*
 * Holds two text fields. return is backticked because it is a Kotlin keyword.
 */
package my.com.evberia.obj

class ObjMidStop {
    var `return`: String? = null
    var orderRECID: String? = null
}
