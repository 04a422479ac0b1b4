package my.com.evberia.model

/**
 * One ad unit from request_ads_key.aspx. Screens pick theirs by counterNo and show the ad only
 * when status is true.
 */
class GoogleAdsKey {
    var key: String? = null
    var counterNo: String? = null
    var status: Boolean? = null
}
