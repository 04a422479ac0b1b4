package my.com.evberia.obj

/**
 * A rating comment or predefined chat message with its ID. isSelected marks the comments the
 * driver ticked.
 */
class ObjSuggestion(val suggestion: String, val suggestionId: String) {
    var isSelected: Boolean = false
}
