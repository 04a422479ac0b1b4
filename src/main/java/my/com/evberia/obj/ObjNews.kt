/*
 * Holds one news item's title, description, link, image, date and type, plus a read flag that is
 * changed and read only through setNewsRead and isNewsRead.
 */
package my.com.evberia.obj

class ObjNews {
    var id: Int = 0
    var newsTitle: String = ""
    var newsDesc: String = ""
    var newsUrl: String = ""
    private var blnIsNewsRead: Boolean = false
    var newsImage: String? = null
    private var isNewsRead: Boolean = false
    var newsDate: String? = null
    var newsType:String=""
    var newsRECID: String = ""

    fun setNewsRead( newsRead:Boolean) {
        isNewsRead = newsRead
    }

    fun isNewsRead(): Boolean {
        return isNewsRead
    }
}
