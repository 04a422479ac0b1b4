/*
 * Shows a cancel dialog for a delivery order. The user picks one of four preset radio buttons or a
 * fifth option backed by a free-text comment, and the chosen reason goes to the owning
 * ActPickUpAndDropOff. The init block inflates the layout, binds the views and wires the listeners
 * through loadClickEvents. Each tap updates selectedPosition, and the submit handler reads it
 * back: 0 to 3 index the first four buttons and -1 marks the comment option. clearCommentFocus
 * keeps the comment box and keyboard in step with whichever option is chosen.
 */
package my.com.evberia.widget

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton

import java.lang.ref.WeakReference

import my.com.evberia.R
import my.com.evberia.activity.ActPickUpAndDropOff

class CancelDeliveryOrderDialog(private val activity: ActPickUpAndDropOff) :
        AlertDialog(activity, R.style.TransparentRadiusAlertDialogStyle) {

    /**
     * Held weakly so the dialog does not keep the activity alive; submit reports to it only if it
     * still exists.
     */
    private val mActivityRef: WeakReference<ActPickUpAndDropOff> = WeakReference(activity)

    private var checkBox1: AppCompatRadioButton? = null
    private var checkBox2: AppCompatRadioButton? = null
    private var checkBox3: AppCompatRadioButton? = null
    private var checkBox4: AppCompatRadioButton? = null
    private var checkBox5: AppCompatRadioButton? = null
    private var commentEditText: EditText? = null
    var cancelBtn: Button? = null
    var submitBtn: Button? = null

    /**
     * Starts at 0, so submitting without touching any option sends the first button's text.
     */
    private var selectedPosition = 0


    init {
        val layout = View.inflate(activity, R.layout.dialog_cancel_delivery_order, null)
        AlertDialog.Builder(activity).create()
        setView(layout)

        checkBox1 = layout.findViewById(R.id.checkbox1)
        checkBox2 = layout.findViewById(R.id.checkbox2)
        checkBox3 = layout.findViewById(R.id.checkbox3)
        checkBox4 = layout.findViewById(R.id.checkbox4)
        checkBox5 = layout.findViewById(R.id.checkbox5)

        commentEditText = layout.findViewById(R.id.comment_edit_text)
        cancelBtn = layout.findViewById(R.id.cancelBtn)
        submitBtn = layout.findViewById(R.id.submitBtn)

        // Focusing the comment box selects the comment option even when the user taps the text
        // field instead of the fifth button.
        commentEditText?.onFocusChangeListener = View.OnFocusChangeListener { view, hasfocus ->
            if (hasfocus) {
                if (checkBox5 != null && !checkBox5!!.isChecked) {
                    checkBox5!!.isChecked = true
                    selectedPosition = -1
                }
            }
        }
        loadClickEvents()
    }

    override fun dismiss() {

        super.dismiss()
    }

    private fun loadClickEvents() {

        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        checkBox1?.setOnClickListener {
            selectedPosition = 0
            clearCommentFocus(true)
        }

        checkBox2?.setOnClickListener {
            selectedPosition = 1
            clearCommentFocus(true)
        }

        checkBox3?.setOnClickListener {
            selectedPosition = 2
            clearCommentFocus(true)
        }

        checkBox4?.setOnClickListener {
            selectedPosition = 3
            clearCommentFocus(true)
        }

        checkBox5?.setOnClickListener {
            selectedPosition = -1  // fake position to let submit btn know it is comment selected
            clearCommentFocus(false)
            // Focus was requested on the comment box just before, so the keyboard opens for it.
            imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT)
        }

        cancelBtn?.setOnClickListener { dismiss() }

        submitBtn?.setOnClickListener {

            // if comment selected
            if (selectedPosition == -1) {

                // An empty comment leaves the dialog open and sends nothing.
                if (commentEditText?.text.toString().isEmpty()) {
                    return@setOnClickListener
                }
            }
            // The comment text for the comment option, else the text of the chosen button.
            val cancelReason = if (selectedPosition < 0) commentEditText?.text.toString()
                else listOf(checkBox1, checkBox2, checkBox3, checkBox4)[selectedPosition]?.text.toString()
            // Example: after tapping checkBox3, selectedPosition is 2 and the text of checkBox3 is
            // sent; the dialog still closes when the activity has already been released.
            mActivityRef.get()?.cancelOrder(cancelReason)
            dismiss()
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

            // The keyboard is hidden from whichever view in this dialog holds focus now; if none
            // does, nothing is hidden.
            val view = this.currentFocus
            if (view != null) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } else {
            commentEditText?.requestFocus()
        }

    }

}
