/*
 * Shows a fixed explanatory dialog: a layout placed inside a styled AlertDialog and closed by its
 * own dismiss button. onCreate stores the activity as context and marks this dialog as the current
 * screen in the application object. onCreateDialog then builds the view, and onResume widens the
 * window to 95% of the display width.
 */
package my.com.evberia.fragment

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import my.com.evberia.Global
import my.com.evberia.R

class HistoryStatementDescription : DialogFragment() {

    private var mContext: Context? = null
    private var mListener: HistoryStatementDescriptionListener? = null
    
    private var global: Global? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // mContext comes from onCreate, which runs before onCreateDialog.
        val builder = AlertDialog.Builder(mContext!!, R.style.HistoryStatementDialogStyle)
        // Inflated with a null parent because the AlertDialog supplies its own container.
        val dialogView = LayoutInflater.from(mContext!!).inflate(R.layout.dialog_fragment_statement_history_description, null)

        dialogView.findViewById<ImageButton>(R.id.imgDismissDialog).setOnClickListener {
            dismiss()
        }

        builder.setView(dialogView)
        return builder.create()
    }

    override fun onResume() {
        super.onResume()

        // Sizing must wait until the window exists; without a window, both the sizing and the
        // screen marker below are skipped.
        val window: Window = dialog?.window ?: return

        // Uses the full display metrics, so on a 1080-pixel-wide screen the dialog becomes 1026
        // pixels wide, with its height fitted to the content.
        val displayWidth = Resources.getSystem().displayMetrics.widthPixels
        val layoutParams = window.attributes
        val percentageWidth = 0.95
        layoutParams.width = (displayWidth * percentageWidth).toInt()

        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        window.attributes = layoutParams

        // Set again on each resume, so coming back to this dialog restores the marker.
        global?.currentActivityClass = "HistoryStatementDialogFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mContext = activity

        global = activity?.applicationContext as Global
        global!!.currentActivityClass = "HistoryStatementDialogFragment"
    }

    companion object {
        private const val TAG = "HistoryStatementDescription"

        /**
         * Creates a new instance of this dialog fragment with empty arguments.
         *
         * @return A new instance of fragment HistoryStatementDescription.
         */
        @JvmStatic
        fun newInstance(): HistoryStatementDescription {
            return HistoryStatementDescription().apply {
                arguments = Bundle()
            }
        }
    }

    interface HistoryStatementDescriptionListener {
        fun dismissDialogFragment()
    }
}
