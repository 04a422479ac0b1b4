/*
 * Shows a cancel dialog for a transport order with six preset reasons and a seventh option backed
 * by a free-text comment, and passes the chosen reason to the owning ActPickUpAndDropOff. The init
 * block inflates the layout, binds the views and sends every click, including taps on the comment
 * box, to the single onClick handler. onClick records the choice in selectedPosition, where 0 to 5
 * index the cancelReason array and -1 marks the comment, and submit reads it back. dismiss drops
 * the view references after closing, so later ?. calls on them do nothing.
 */
package my.com.evberia.widget

import android.content.Context
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton

import java.lang.ref.WeakReference

import my.com.evberia.R
import my.com.evberia.activity.ActPickUpAndDropOff

class CancelOrderDialog(activity: ActPickUpAndDropOff) : AlertDialog(activity,
        R.style.TransparentRadiusAlertDialogStyle), View.OnClickListener {

    /**
     * Held weakly so the dialog does not keep the activity alive; submit reports to it only if it
     * still exists.
     */
    private val mActivityRef: WeakReference<ActPickUpAndDropOff> = WeakReference(activity)

    /**
     * Fetched once here and reused both to show and to hide the keyboard.
     */
    private var imm: InputMethodManager? = null
    private var checkBox1: AppCompatRadioButton? = null
    private var checkBox2: AppCompatRadioButton? = null
    private var checkBox3: AppCompatRadioButton? = null
    private var checkBox4: AppCompatRadioButton? = null
    private var checkBox5: AppCompatRadioButton? = null
    private var checkBox6: AppCompatRadioButton? = null
    private var checkBox7: AppCompatRadioButton? = null
    private var commentEditText: EditText? = null
    var cancelBtn: Button? = null
    var submitBtn: Button? = null

    private var selectedPosition = 0 // default will go to the first position.

    /**
     * The reason sent for positions 0 to 5 comes from this array, not from the button labels, so
     * each entry is paired with checkBox1 to checkBox6 by position only.
     */
    private val cancelReason = arrayOf("Passenger no show up", "Location not found", "Can't reach in time", "Accept wrong order", "Car Breakdown", "Traffic jammed")

    init {


        val layout = View.inflate(activity, R.layout.dialog_cancel_transport_order, null)
        AlertDialog.Builder(activity).create()
        setView(layout)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        checkBox1  = layout.findViewById(R.id.checkbox1)
        checkBox2  = layout.findViewById(R.id.checkbox2)
        checkBox3  = layout.findViewById(R.id.checkbox3)
        checkBox4  = layout.findViewById(R.id.checkbox4)
        checkBox5  = layout.findViewById(R.id.checkbox5)
        checkBox6  = layout.findViewById(R.id.checkbox6)
        checkBox7  = layout.findViewById(R.id.checkbox7)
        commentEditText = layout.findViewById(R.id.comment_edit_text)
        cancelBtn  = layout.findViewById(R.id.cancelBtn)
        submitBtn = layout.findViewById(R.id.submitBtn)

        checkBox1?.setOnClickListener(this)
        checkBox2?.setOnClickListener(this)
        checkBox3?.setOnClickListener(this)
        checkBox4?.setOnClickListener(this)
        checkBox5?.setOnClickListener(this)
        checkBox6?.setOnClickListener(this)
        checkBox7?.setOnClickListener(this)
        commentEditText?.setOnClickListener(this)
        cancelBtn?.setOnClickListener(this)
        submitBtn?.setOnClickListener(this)

        // Focusing the comment box selects the comment option even when the user taps the text
        // field instead of the seventh button.
        commentEditText?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (checkBox7 != null && !checkBox7!!.isChecked) {
                    checkBox7!!.isChecked = true
                    selectedPosition = -1
                }
            }
        }

    }

    /**
     * The views are nulled only after the dialog has closed; any later click or focus callback
     * then finds nulls and its ?. calls do nothing.
     */
    override fun dismiss() {

        super.dismiss()

        // clear all user's instances
        checkBox1  = null
        checkBox2 = null
        checkBox3 = null
        checkBox4 = null
        checkBox5 = null
        checkBox6 = null
        checkBox7 = null
        commentEditText = null
        cancelBtn = null
        submitBtn = null
    }

    override fun onClick(view: View) {


        when (view.id) {
            R.id.checkbox1 -> {
                selectedPosition = 0
                clearCommentFocus(true)
            }
            R.id.checkbox2 ->{
                selectedPosition = 1
                clearCommentFocus(true)
            }
            R.id.checkbox3 -> {
                selectedPosition = 2
                clearCommentFocus(true)
            }
            R.id.checkbox4 -> {
                selectedPosition = 3
                clearCommentFocus(true)
            }
            R.id.checkbox5 -> {
                // Example: tapping checkBox5 sets 4, so submit sends cancelReason[4], the fifth
                // entry.
                selectedPosition = 4
                clearCommentFocus(true)
            }
            R.id.checkbox6 -> {
                selectedPosition = 5
                clearCommentFocus(true)
            }
            R.id.checkbox7 -> {
                selectedPosition = -1
                clearCommentFocus(false)
                // Focus was requested on the comment box just before, so the keyboard opens for
                // it.
                imm?.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT)
            }
            // Tapping a box that already has focus fires no focus change, so the click also
            // selects the comment option.
            R.id.comment_edit_text -> {
                checkBox7?.isChecked = true
                selectedPosition = -1
            }

            R.id.submitBtn -> {

                // if comment selected
                if (selectedPosition == -1) {

                    // An empty comment leaves the dialog open and sends nothing.
                    if (commentEditText?.text.toString().isEmpty()) {
                        return
                    }
                }

                val cancelReason = if (selectedPosition < 0) {
                    commentEditText?.text.toString()
                } else {
                    this.cancelReason[selectedPosition]
                }

                // If the activity has been released nothing is sent, but the dialog still closes.
                mActivityRef.get()?.cancelOrder(cancelReason)
                dismiss()
            }

            R.id.cancelBtn -> dismiss()
        }
    }

    /**
     *
     * status -> true : to clear focus
     * status -> false : to request focus
     *
     */
    private fun clearCommentFocus(status: Boolean) {

        if (status) {
            commentEditText?.clearFocus()
            // Clearing the text means a comment typed before switching to a preset option is not
            // kept.
            commentEditText?.setText("")

            val view = this.currentFocus
            // The keyboard is hidden from whichever view in this dialog holds focus now; if none
            // does, nothing is hidden.
            if (view != null && imm != null) {
                imm!!.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } else {
            commentEditText?.requestFocus()
        }

    }

}
