/*
 * Reminder record with an integer status starting at 0 and nullable text fields that default to
 * empty.
 */
package my.com.evberia.obj

class ObjReminder{

    var status: Int = 0

    var reminderDate: String? = ""
    var reminderType: String? = ""
    var reminderTitle: String? = ""
    var reminderDesc: String? = ""
}
