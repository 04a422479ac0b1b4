/*
 * Three outcomes of an ad-key request: the parsed ResponseAdsKey, an error text, or an exception.
 */
package my.com.evberia.listener

import my.com.evberia.model.ResponseAdsKey

/**
 * Result of requestAdsKeys.
 */
interface RequestAdsKeyListener {
    fun onResponse(responseAdsKey: ResponseAdsKey)
    fun onResponseWithError(errMsg: String)
    fun onError(exception: Throwable)
}
