/*
 * Feeds a grid of payment methods, building one cell for each ObjPaymentType. getView first picks
 * a bundled fallback icon from the upper-cased paymentType. It then inflates a cell, or reuses one
 * whose PaymentHolder is cached in the view tag. Finally it fills the title, loads the remote
 * image and sets the selection state. The selectedPayment passed to the constructor decides which
 * cell gets the selected background and tick, and a positive dummyHeight forces a fixed cell
 * height. getCount and getItem assume types is non-null.
 */
package my.com.evberia.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.ArrayList

import my.com.evberia.R
import my.com.evberia.obj.ObjPaymentType
import my.com.evberia.tools.GlideApp

/**
 * No code in this class reassigns types, selectedPayment or dummyHeight after construction, so
 * each binding reads the same selection and height.
 */
class PaymentTypeAdapter(private var types: ArrayList<ObjPaymentType>?, private var selectedPayment: String?, private var dummyHeight: Int) : BaseAdapter() {

    override fun getCount(): Int = types!!.size

    override fun getItem(position: Int): ObjPaymentType = types!!.get(position)

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val context = parent!!.context
        var pmHolder: PaymentHolder? = null
        var root: View? = convertView

        var selectedPaymentIcon: Drawable

        // Matching uses the upper-cased paymentType, so "visa" and "VISA" both pick the card icon.
        // A null list, item or paymentType falls through to the else branch. The chosen drawable
        // serves only as the placeholder and error image for the Glide load below.
        when (types?.get(position)?.paymentType?.toUpperCase()) {
            "KIPPLE" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_kipplepay100)!!
            }
            "PAYPAL" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_paypal100)!!
            }
            "WECHAT" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_wechatpay100)!!
            }
            "SAMSUNG" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_samsungpay100)!!
            }
            "SCANPAY" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_scanpay100)!!
            }
            "MC", "AMEX", "VISA" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_card100)!!
            }
            "TNG" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_tng100)!!
            }
            "AEON" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_aeon100)!!
            }
            "CIMB" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_cimb100)!!
            }
            "FAVE" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_wechatpay100)!!
            }
            "GRAB" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_grabpay100)!!
            }
            "MPAY" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_mpay100)!!
            }
            "APPLE" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_applepay100)!!
            }
            "BOOST" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_boost100)!!
            }
            "MCASH" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_mcash100)!!
            }
            "RAZER" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_razerpay100)!!
            }
            "TAPAY" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_tapay100)!!
            }
            "UNION" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_unionpay100)!!
            }
            "VCASH" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_vcash100)!!
            }
            "WECHATCN" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_wechatpay_cn100)!!
            }
            "MUAMALAT" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_bankmuamalat100)!!
            }
            "MAYBANK" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_m2u100)!!
            }
            "ALIPAY" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_alipay100)!!
            }
            "BIGPAY" -> {
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_bigpay100)!!
            }
            else -> {
                // Place Holder = Cash Only
                selectedPaymentIcon = ContextCompat.getDrawable(context, R.drawable.payment_type_cash100)!!
            }
        }
        // A recycled convertView already carries its PaymentHolder in its tag, so the findViewById
        // lookups run once per inflated cell rather than on every bind.
        if (root == null) {
            root = LayoutInflater.from(context).inflate(R.layout.gridview_payment_method, parent, false)
            pmHolder = PaymentHolder(root)
            root.tag = pmHolder
        } else {
            pmHolder = root.tag as PaymentHolder
        }
        types?.let {
            // Heights are overwritten only when dummyHeight is positive; with 0 or less, the
            // heights from the layout XML stand.
            if (dummyHeight > 0) {
                pmHolder!!.rlGridView.layoutParams.height = dummyHeight
                pmHolder!!.llPaymentMethod.layoutParams.height = dummyHeight
            }
            pmHolder?.txtPaymentMethod?.let {
                pmHolder!!.txtPaymentMethod!!.text = types!!.get(position).strPaymentTitle
            }
            // The image comes from strPaymentTypeImgURL. While it loads, or if the URL is null or
            // the load fails, Glide shows the local icon chosen above. imgPMSelection must exist
            // in the layout, or the !! throws.
            GlideApp.with(context).load(types?.get(position)?.strPaymentTypeImgURL).placeholder(selectedPaymentIcon).error(selectedPaymentIcon).into(pmHolder.imgPMSelection!!)
            // When selectedPayment is null, neither branch runs, so a recycled cell keeps whatever
            // background and tick visibility it had from its previous binding.
            if (selectedPayment != null) {
                // This comparison is exact and case-sensitive, unlike the upper-cased icon lookup:
                // a selectedPayment of "visa" does not highlight a row whose paymentType is
                // "VISA".
                if (selectedPayment == types!!.get(position).paymentType) {
                    pmHolder.llPaymentMethod.background = ContextCompat.getDrawable(context, R.drawable.payment_type_selected)
                    pmHolder?.imgTick?.run {
                        visibility = View.VISIBLE
                    }
                } else {
                    pmHolder.llPaymentMethod.background = ContextCompat.getDrawable(context, R.drawable.payment_type_default)
                    pmHolder?.imgTick?.run {
                        visibility = View.GONE
                    }
                }
            }
        }
        return root!!
    }

    /**
     * Caches the cell's child views. rlGridView and llPaymentMethod are declared non-null, so the
     * layout must contain both ids, while the three nullable views may be absent.
     */
    private inner class PaymentHolder(v: View) {
        internal var rlGridView: RelativeLayout = v.findViewById(R.id.rlGridView)
        internal var llPaymentMethod: LinearLayout = v.findViewById(R.id.llPaymentMethod)
        internal var txtPaymentMethod: TextView? = v.findViewById(R.id.txtPaymentMethod)
        internal var imgPMSelection: ImageView? = v.findViewById(R.id.imgPMSelection)
        internal var imgTick: ImageView? = v.findViewById(R.id.imgTick)
    }
}
