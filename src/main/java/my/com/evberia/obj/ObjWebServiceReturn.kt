/*
 * Generic holder of ten positional nullable string values, all null until assigned; what each one
 * means depends on the caller.
 */
package my.com.evberia.obj

class ObjWebServiceReturn{

    var value1: String? = null
    var value2: String? = null
    var value3: String? = null
    var value4: String? = null
    var value5: String? = null
    var value6: String? = null
    var value7: String? = null
    var value8: String? = null
    var value9: String? = null
    var value10: String? = null
}
