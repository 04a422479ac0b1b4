/*
 * Shows a list of ObjNews items as cards in a RecyclerView, loads each image through Glide, and
 * opens ActNewsDetail with the item's fields when a card is tapped. onCreateViewHolder inflates a
 * card and wraps it in NewsHolder. onBindViewHolder fills each holder at most once, guarded by the
 * holder's downloadedImage flag and by intLastPosition, which only moves forward. getItemViewType
 * gives every position its own type, so a holder is only reused for the position it was created
 * for. All cards share one click timestamp.
 */
package my.com.evberia.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.transition.Transition
import my.com.evberia.R
import my.com.evberia.activity.ActNewsDetail
import my.com.evberia.obj.ObjNews
import com.bumptech.glide.request.target.CustomTarget
import my.com.evberia.tools.FormatDate
import my.com.evberia.tools.GlideApp

class MyAdapter(private val items: List<ObjNews>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    /**
     * Time of the last tap on any card. It is shared by every card, so a tap on one card soon
     * after a tap on another is also ignored.
     */
    private var lastClickMillis: Long = 0
    /**
     * Starts at -1 so that position 0 passes the check in onBindViewHolder.
     */
    private var intLastPosition = -1
    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.news_card_view, viewGroup, false)
        return NewsHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions at or below the highest one bound so far are skipped. For example, after
        // positions 0 to 5 are bound, binding position 3 again does nothing.
        if (position > intLastPosition) {
            // The flag is set before any work, so a holder is filled at most once.
            if (!(holder as NewsHolder).downloadedImage) {
                holder.downloadedImage = true
                val animFadein = AnimationUtils.loadAnimation(
                    holder.context,
                    R.anim.push_left_in
                )
                holder.cardView?.startAnimation(animFadein)
                // Hidden first, then shown again only when there is an image to load.
                holder.progressBar?.visibility = View.GONE
                val newsUrl = items[position].newsUrl
                val newsTitle = items[position].newsTitle
                val newsDate = items[position].newsDate
                val newsDateFinal = FormatDate.convert(newsDate)
                val newsDesc = items[position].newsDesc
                val newsImage = items[position].newsImage
                // With no image, nothing is loaded and the progress bar stays hidden.
                if (items[position].newsImage != null) {
                    holder.progressBar?.visibility = View.VISIBLE
                    // Loads a Bitmap into a custom target, which hides the progress bar on success
                    // or failure and fades the image in over 1000 ms.
                    GlideApp.with(holder.context)
                        .asBitmap()
                        .load(items[position].newsImage)
                        .into(object : CustomTarget<Bitmap?>()
                        {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap?>?
                            ) {
                                (holder as NewsHolder).progressBar?.visibility = View.GONE
                                (holder as NewsHolder).imgNews?.setImageBitmap(resource)
                                val fadeIn: Animation = AlphaAnimation(0f, 1f)
                                fadeIn.duration = 1000
                                (holder as NewsHolder).imgNews?.startAnimation(fadeIn)
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                (holder as NewsHolder).progressBar?.visibility = View.GONE
                            }

                            override fun onLoadCleared(icon: Drawable?) {}
                        })
                }
                holder.lblNewsDate?.text = newsDateFinal
                holder.lblNewsContent?.text = newsTitle
                holder.cardviewSeperator?.visibility = View.VISIBLE
                holder.cardView?.setOnClickListener(View.OnClickListener {
                    // mis-clicking prevention, using threshold of 1000 ms
                    val now = SystemClock.elapsedRealtime()
                    // A tap counts only if it comes more than THRESHOLD_MILLIS after the previous
                    // tap. lastClickMillis is updated even for ignored taps, so with taps at 5000,
                    // 5600 and 6500 ms only the first opens the detail screen.
                    if (now - lastClickMillis > THRESHOLD_MILLIS) {
                        val i = Intent(it.context, ActNewsDetail::class.java)
                        i.putExtra("Title", newsTitle)
                        // Passes the formatted date, not the raw newsDate.
                        i.putExtra("Date", newsDateFinal)
                        i.putExtra("Content", newsDesc)
                        i.putExtra("URL", newsUrl)
                        i.putExtra("Image", newsImage)
                        (holder as NewsHolder).context.startActivity(i)
                    }
                    lastClickMillis = now
                })
                intLastPosition = position
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Looks up the card's views once, when the holder is created. If an id is not found, its field
     * stays null and the ?. calls skip it.
     */
    inner class NewsHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal val cardView: CardView?
        internal val url: TextView?
        internal val progressBar: ProgressBar?
        internal val imgNews: ImageView?
        internal val lblNewsDate: TextView?
        internal val lblNewsContent: TextView?
        internal val cardviewSeperator: View?
        internal var downloadedImage = false
        internal val context: Context

        init {
            context = v.context
            url = v.findViewById(R.id.find_out_more)
            progressBar = v.findViewById(R.id.progressBar)
            imgNews = v.findViewById(R.id.imgNews)
            lblNewsDate = v.findViewById(R.id.lblNewsDate)
            lblNewsContent = v.findViewById(R.id.lblNewsContent)
            cardviewSeperator = v.findViewById(R.id.card_view_seperator)
            cardView = v.findViewById(R.id.card_view)
        }
    }

    companion object {
        /**
         * Minimum gap between accepted card taps, in milliseconds.
         */
        private const val THRESHOLD_MILLIS: Long = 1000
    }
}
