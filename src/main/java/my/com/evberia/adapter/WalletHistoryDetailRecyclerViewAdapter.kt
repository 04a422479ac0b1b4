/*
 * A RecyclerView adapter that shows one list mixing wallet history entries and native ads.
 * getItemViewType treats each ObjWalletHistoryDetail element as a history row and any other
 * element as an ad, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * it. History rows compare their product type and status with English copies of string resources
 * from getLocaleStringResource, so matching does not depend on the device language, while the text
 * shown comes from the current locale. setClickEventListener must be called before any history row
 * is bound, and setupNewList swaps the backing list and rebinds every row.
 */
package my.com.evberia.adapter

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import java.util.Locale

import my.com.evberia.R
import my.com.evberia.obj.ObjWalletHistoryDetail

/**
 * The list is kept by reference, not copied. Its elements must be ObjWalletHistoryDetail or
 * NativeAd, because binding casts every other element to NativeAd.
 */
class WalletHistoryDetailRecyclerViewAdapter(
    private val mContext: Context,
    private var list: ArrayList<Any>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val TAG: String = WalletHistoryDetailRecyclerViewAdapter::class.java.simpleName

        /**
         * View type codes returned by getItemViewType and read back in onCreateViewHolder. The ad
         * type is the fallback for any element that is not a history entry.
         */
        private const val ITEM_TYPE_ADS = 0
        private const val ITEM_TYPE_HISTORY_DETAILS = 1
    }

    /**
     * Stays null until setClickEventListener is called, and onBindViewHolder dereferences it with
     * !! for every history row.
     */
    private var itemClickListener: WalletHistoryDetailsClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every viewType other than the history code gets the ad layout.
        return if (viewType == ITEM_TYPE_HISTORY_DETAILS) {
            val historyDetailView = LayoutInflater.from(parent.context)
                .inflate(R.layout.listview_wallet_history, parent, false)

            HistoryDetailViewHolder(historyDetailView)
        } else {
            // The cast requires the root view of native_adview to be a NativeAdView, otherwise
            // inflation here throws.
            val nativeAdView =
                LayoutInflater.from(parent.context).inflate(R.layout.native_adview, parent, false)
                        as NativeAdView

            UnifiedNativeAdViewHolder(nativeAdView)
        }
    }

    override fun getItemCount(): Int {
        return this.list.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (list[position] is ObjWalletHistoryDetail) {
            ITEM_TYPE_HISTORY_DETAILS
        } else {
            ITEM_TYPE_ADS
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HistoryDetailViewHolder)  {
            val historyDetail: ObjWalletHistoryDetail = list[position] as ObjWalletHistoryDetail
            holder.lblRecordID?.text = historyDetail.recordID
            holder.lblDate?.text = historyDetail.createDate
            holder.lblType?.text = historyDetail.productType
            holder.lblStatus?.text = historyDetail.status

            // productType is matched exactly, without uppercasing, against the uppercased English
            // text, so it must already be in upper case. For example, if the English text of topup
            // were "Top Up", only "TOP UP" would match. It would then be shown as the localized
            // topup string.
            when (historyDetail.productType) {
                getLocaleStringResource(
                    R.string.cash_out,
                    this.mContext
                ).uppercase(Locale.getDefault()) -> {
                    holder.lblType?.setTextColor(ContextCompat.getColor(mContext, R.color.light_blue4))
                    holder.lblType?.text = mContext.getString(R.string.cash_out)
                }
                getLocaleStringResource(
                    R.string.topup,
                    this.mContext
                ).uppercase(Locale.getDefault()) -> {
                    holder.lblType?.setTextColor(ContextCompat.getColor(mContext, R.color.light_blue4))
                    holder.lblType?.text = mContext.getString(R.string.topup)
                }
                getLocaleStringResource(
                    R.string.incentive,
                    this.mContext
                ).uppercase(Locale.getDefault()) -> {
                    holder.lblType?.setTextColor(ContextCompat.getColor(mContext, R.color.light_blue4))
                    holder.lblType?.text = mContext.getString(R.string.incentive)
                }
                getLocaleStringResource(
                    R.string.bonus,
                    this.mContext
                ).uppercase(Locale.getDefault()) -> {
                    holder.lblType?.setTextColor(ContextCompat.getColor(mContext, R.color.light_blue4))
                    holder.lblType?.text = mContext.getString(R.string.bonus)
                }
                else -> {
                    // An unmatched type keeps the raw productType text set above, in grey. Each
                    // branch sets the colour explicitly, so a recycled row never keeps an old
                    // colour.
                    holder.lblType?.setTextColor(ContextCompat.getColor(mContext, R.color.light_grey1))
                }
            }

            when {
                // Status is uppercased before the comparison, so "pending" and "Pending" both
                // match. Pending and reject share the red box.
                historyDetail.status != null && historyDetail.status?.uppercase(Locale.getDefault()) == getLocaleStringResource(
                    R.string.pending,
                    this.mContext
                ).uppercase(Locale.getDefault()) -> {
                    holder.lblStatus?.visibility = View.VISIBLE
                    holder.lblStatus?.background =
                        ContextCompat.getDrawable(mContext, R.drawable.red_box)
                    holder.lblStatus?.text = mContext.getString(R.string.pending)
                }
                historyDetail.status != null && historyDetail.status?.uppercase(Locale.getDefault()) == getLocaleStringResource(
                    R.string.reject,
                    this.mContext
                ).uppercase(Locale.getDefault()) -> {
                    holder.lblStatus?.visibility = View.VISIBLE
                    holder.lblStatus?.background =
                        ContextCompat.getDrawable(mContext, R.drawable.red_box)
                    holder.lblStatus?.text = mContext.getString(R.string.reject)
                }
                historyDetail.status != null && historyDetail.status?.uppercase(Locale.getDefault()) == getLocaleStringResource(
                    R.string.complete,
                    this.mContext
                ).uppercase(Locale.getDefault()) -> {
                    holder.lblStatus?.visibility = View.VISIBLE
                    holder.lblStatus?.background =
                        ContextCompat.getDrawable(mContext, R.drawable.green_box)
                    holder.lblStatus?.text = mContext.getString(R.string.complete)
                }
                // A status equal to the incentive text gets the light blue box.
                historyDetail.status != null && historyDetail.status?.uppercase(Locale.getDefault()) == getLocaleStringResource(
                    R.string.incentive,
                    this.mContext
                ).uppercase(Locale.getDefault()) -> {
                    holder.lblStatus?.visibility = View.VISIBLE
                    holder.lblStatus?.background =
                        ContextCompat.getDrawable(mContext, R.drawable.box_light_blue)
                    holder.lblStatus?.text = mContext.getString(R.string.incentive)
                }
                else -> {
                    // Any other status, including null, removes the label with GONE, so it takes
                    // no space in the row.
                    holder.lblStatus?.visibility = View.GONE
                }
            }

            // isCredit chooses both the amount field and its sign format: creditAmount with
            // plus_deduct, or debitAmount with minus_deduct. The green or red colour applies only
            // when status is null. Rows with any status show the amount in black.
            if (historyDetail.isCredit) {
                holder.txtAmount?.text = mContext.getString(R.string.plus_deduct, historyDetail.creditAmount)
                if(historyDetail.status == null)
                    holder.txtAmount?.setTextColor(ContextCompat.getColor(mContext, R.color.green2))
                else
                    holder.txtAmount?.setTextColor(ContextCompat.getColor(mContext, R.color.black))
            } else {
                holder.txtAmount?.text = mContext.getString(R.string.minus_deduct, historyDetail.debitAmount)
                if(historyDetail.status == null)
                    holder.txtAmount?.setTextColor(ContextCompat.getColor(mContext, R.color.red1))
                else
                    holder.txtAmount?.setTextColor(ContextCompat.getColor(mContext, R.color.black))
            }

            // This throws if no listener was set, so setClickEventListener has to run before the
            // first history row is bound.
            holder.bindClickListener(historyDetail, position, itemClickListener!!)
        } else {
            // Each non-history element is assumed to be a NativeAd, matching the fallback in
            // getItemViewType.
            val nativeAd: NativeAd = list[position] as NativeAd
            val adHolder: UnifiedNativeAdViewHolder = (holder as UnifiedNativeAdViewHolder)

            // Each asset view is assigned to its slot on the NativeAdView, so the Mobile Ads SDK
            // knows which view shows which asset.
            adHolder.headlineView.text = nativeAd.headline
            adHolder.adView.headlineView = adHolder.headlineView

            adHolder.bodyView.text = nativeAd.body
            adHolder.adView.bodyView = adHolder.bodyView

            adHolder.callToActionView.text = nativeAd.callToAction
            adHolder.adView.callToActionView = adHolder.callToActionView

            // A missing optional asset is hidden with INVISIBLE, which keeps its space in the
            // layout. It is registered with the ad view only when present.
            if (nativeAd.price == null) {
                adHolder.priceView.visibility = View.INVISIBLE
            } else {
                adHolder.priceView.visibility = View.VISIBLE
                adHolder.priceView.text = nativeAd.price
                adHolder.adView.priceView = adHolder.priceView
            }

            if (nativeAd.store == null) {
                adHolder.storeView.visibility = View.INVISIBLE
            } else {
                adHolder.storeView.visibility = View.VISIBLE
                adHolder.storeView.text = nativeAd.store
                adHolder.adView.storeView = adHolder.storeView
            }

            if (nativeAd.starRating == null) {
                adHolder.ratingBarView.visibility = View.INVISIBLE
            } else {
                adHolder.ratingBarView.rating = nativeAd.starRating!!.toFloat()
                adHolder.ratingBarView.visibility = View.VISIBLE
                adHolder.adView.starRatingView = adHolder.ratingBarView
            }

            if (nativeAd.advertiser == null) {
                adHolder.advertiserView.visibility = View.INVISIBLE
            } else {
                adHolder.advertiserView.text = nativeAd.advertiser
                adHolder.advertiserView.visibility = View.VISIBLE
                adHolder.adView.advertiserView = adHolder.advertiserView
            }

            // Unlike the other assets, a missing main image uses GONE, so the media area collapses
            // entirely.
            if (nativeAd.mediaContent.mainImage == null) {
                adHolder.mediaView.visibility = View.GONE
            } else {
                adHolder.mediaView.background = nativeAd.mediaContent.mainImage
                adHolder.mediaView.visibility = View.VISIBLE
                adHolder.adView.mediaView = adHolder.mediaView
            }

            // Only the icon's drawable is used, set as the ImageView background.
            if (nativeAd.icon == null) {
                adHolder.iconView.visibility = View.INVISIBLE
            } else {
                adHolder.iconView.background = nativeAd.icon?.drawable
                adHolder.iconView.visibility = View.VISIBLE
                adHolder.adView.iconView = adHolder.iconView
            }

            // This method tells the Google Mobile Ads SDK to render the ad based on the
            // NativeAd's properties.
            adHolder.adView.setNativeAd(nativeAd)
        }
    }

    /**
     * The child views are looked up once when the holder is created, so later binds reuse the
     * cached references. The fields are nullable, and binding uses ?. on each of them.
     */
    inner class HistoryDetailViewHolder/* init the item view (itemView) and find the view by Id*/
        (itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var lblRecordID: TextView? = null
        internal var lblDate: TextView? = null
        internal var lblType: TextView? = null
        internal var txtAmount: TextView? = null
        internal var lblStatus: TextView? = null

        init {
            lblRecordID = itemView.findViewById(R.id.lblRecordID)
            lblDate = itemView.findViewById(R.id.lblDate)
            lblType = itemView.findViewById(R.id.lblType)
            txtAmount = itemView.findViewById(R.id.txtAmount)
            lblStatus = itemView.findViewById(R.id.lblStatus)
        }

        // A new listener is installed on every bind, capturing the entry and the position at bind
        // time. That position is the adapter index the row had when it was bound.
        fun bindClickListener(
            historyDetail: ObjWalletHistoryDetail,
            position: Int,
            clickListener: WalletHistoryDetailsClickListener
        ) {
            itemView.setOnClickListener{ clickListener.onHistoryClick(historyDetail, position) }
        }
    }

    /**
     * All lookups run once at construction, and the non-null types mean any missing id in
     * native_adview fails here rather than during binding.
     */
    inner class UnifiedNativeAdViewHolder /* init the item view (itemView) and find the view by Id*/
        (itemView: NativeAdView) : RecyclerView.ViewHolder(itemView) {
        internal var adView: NativeAdView = itemView.findViewById(R.id.ad_view)
        internal var mediaView: MediaView = itemView.findViewById(R.id.ad_media)
        internal var iconView: ImageView = itemView.findViewById(R.id.ad_icon)
        internal var headlineView: TextView = itemView.findViewById(R.id.ad_headline)
        internal var bodyView: TextView = itemView.findViewById(R.id.ad_body)
        internal var callToActionView: Button = itemView.findViewById(R.id.ad_call_to_action)
        internal var priceView: TextView = itemView.findViewById(R.id.ad_price)
        internal var ratingBarView: RatingBar = itemView.findViewById(R.id.ad_stars)
        internal var storeView: TextView = itemView.findViewById(R.id.ad_store)
        internal var advertiserView: TextView = itemView.findViewById(R.id.ad_advertiser)
    }

    /**
     * Must be called before the adapter binds its first history row.
     */
    fun setClickEventListener(listener: WalletHistoryDetailsClickListener) {
        itemClickListener = listener
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged, which rebinds every row with no
     * item-level animations.
     */
    fun setupNewList(list: ArrayList<Any>) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Returns the English text of the given string resource id, used as a fixed key for comparing
     * server values.
     */
    private fun getLocaleStringResource(requestedLocale: Int, context: Context): String {
        val result: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // use latest API
            val config = Configuration(context.resources.configuration)
            // On API 17 and later, a copy of the configuration is set to English and read through
            // a separate configuration context, so the app's own Resources stay unchanged.
            config.setLocale(Locale.ENGLISH)
            result = context.createConfigurationContext(config).getText(requestedLocale).toString()
        } else {
            // support older android versions
            val resources: Resources = context.resources
            val conf: Configuration = resources.configuration
            // On older versions, the shared Resources configuration is switched to English and
            // then restored. The restore step must run, or the rest of the app would keep showing
            // English text.
            val savedLocale: Locale = conf.locale
            conf.locale = Locale.ENGLISH
            resources.updateConfiguration(conf, null)

            // retrieve resources from desired locale
            result = resources.getString(requestedLocale)

            // restore original locale
            conf.locale = savedLocale
            resources.updateConfiguration(conf, null)
        }

        return result
    }

    /**
     * History row clicks reach onHistoryClick through bindClickListener, with the entry and the
     * position it had when bound.
     */
    interface WalletHistoryDetailsClickListener {
        fun onAdsClick(selectedAds: NativeAd, position: Int)
        fun onHistoryClick(selectedHistory: ObjWalletHistoryDetail, position: Int)
    }
}
