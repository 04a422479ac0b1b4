/*
 * Guides the user through photographing an item inside one container. A confirmation fragment
 * comes first, then a camera fragment (the Lollipop or the legacy variant), then a preview
 * confirmation, each reporting back through listener interfaces this activity implements. The
 * confirmed bitmap is JPEG-compressed, Base64-encoded into encodedImage, and uploaded with orderId
 * and seqNo after the CheckInternet AsyncTask confirms connectivity. A successful upload sets
 * RESULT_OK and finishes the activity. Back navigation pops fragments until only the first one
 * remains.
 */
package my.com.evberia.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.Locale
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsWebService
import my.com.evberia.fragment.ItemPhotoConfirmation
import my.com.evberia.fragment.TakeItemPhoto
import my.com.evberia.fragment.TakeItemPhotoLegacy
import my.com.evberia.fragment.TakePhotoConfirmation
import my.com.evberia.listener.ResponseListener
import my.com.evberia.tools.LocaleHelper

class ActTakeItemPhoto : AppCompatActivity(), TakePhotoConfirmation.TakePhotoConfirmationListener, TakeItemPhoto.TakeItemPhotoListener,TakeItemPhotoLegacy.TakeItemPhotoLegacyListener,ItemPhotoConfirmation.ItemPhotoConfirmationListener{


    internal var global: Global? = null
    private var actionBar: ActionBar? = null
    internal var clsCommonFunction: ClsCommonFunction? = null

    private var clsWebService: ClsWebService?=ClsWebService()
    /**
     * seqNo and orderId come from the extras, and encodedImage is set in onConfirmPhoto before
     * CheckInternet reads it.
     */
    private var seqNo: String? = ""
    private var orderId: String? = ""
    private var encodedImage: String? = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_take_item_photo)

        global = applicationContext as Global
        global?.currentActivity = this

        global?.currentActivityClass = ActTakeItemPhoto::class.java.simpleName


        clsCommonFunction = ClsCommonFunction()

        val extras = intent.extras


        val currentLanguage = Locale.getDefault().toString()
        LocaleHelper.setLocale(this, currentLanguage)


        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ""
        actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        if (extras != null) {
            // getString returns null for a missing key, so later uses fall back to "0" or "".
            seqNo = extras.getString("SEQ_NO")
            orderId = extras.getString("ORDER_ID")

        }


        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores its own back stack.
        if (savedInstanceState == null)
        supportFragmentManager.beginTransaction()
                .add(R.id.container, TakePhotoConfirmation.newInstance(seqNo?:"0"), "TakePhotoConfirmation")
                .addToBackStack("TakePhotoConfirmation").commit()

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        // Returns false even when home is handled.
        return false
    }

    override fun onBackPressed() {

        // The first fragment is also on the back stack, so a count of 1 means only it is showing;
        // popping it would leave the container empty, so the activity finishes instead. For
        // example, confirmation, camera and preview make 3 entries, and back returns to the
        // camera.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
            actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            finish()
        }

        // refresh back button if on itemPhoto Confirmation fragment
        if (supportFragmentManager.findFragmentById(R.id.container) is ItemPhotoConfirmation)
            // popBackStack is asynchronous, so this check sees the container before the pop is
            // applied.
            updateWhiteBackButton()
    }

    override fun finish() {
        super.finish()
        // Fades on exit as well, matching the fade applied in onCreate.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun updateWhiteBackButton() {
        actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onConfirmTakePhoto() {
        updateWhiteBackButton()


        // Check android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above TakeItemPhoto is shown, otherwise TakeItemPhotoLegacy, both
            // pushed onto the back stack so back returns to the confirmation.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, TakeItemPhoto.newInstance(), TakeItemPhoto.TAG)
                    .addToBackStack(TakeItemPhoto.TAG).commit()

        }else{
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, TakeItemPhotoLegacy.newInstance(), TakeItemPhotoLegacy.TAG)
                    .addToBackStack(TakeItemPhotoLegacy.TAG).commit()
        }

    }


    override fun onTakePhotoClick(image: Bitmap) {

        // Posting to the UI thread lets this callback be invoked from a non-main thread.
        runOnUiThread {
            actionBar?.setDisplayHomeAsUpEnabled(true)
        }

         supportFragmentManager.beginTransaction()
                .replace(R.id.container, ItemPhotoConfirmation.newInstance(image), "TakePhotoConfirmation")
                .addToBackStack("TakePhotoConfirmation").commit()


    }

    override fun onConfirmPhoto(image: Bitmap) {


        val outputStream = ByteArrayOutputStream()

        // Quality 50 shrinks the upload, and Base64.DEFAULT wraps its output with line breaks.
        image.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)

        val imageBytes = outputStream.toByteArray()
        encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)

        // The connectivity check runs in the background and starts the upload from onPostExecute.
        CheckInternet(this).execute()



    }


    private class CheckInternet internal constructor(activity: ActTakeItemPhoto) : AsyncTask<String, Void, Boolean>() {
        /**
         * A weak reference keeps the task from holding a closed activity alive; if the activity
         * has been collected, the task does nothing.
         */
        private val mActivityRef: WeakReference<ActTakeItemPhoto> = WeakReference(activity)
        private var mIsActiveInternet: Boolean = false
        /**
         * mIsActiveInternet stays false when the activity or clsCommonFunction is gone.
         */
        override fun doInBackground(vararg parms: String): Boolean? {
            val activity = mActivityRef.get()
            activity?.let {
                activity.clsCommonFunction?.let { function ->
                    mIsActiveInternet = function.isInternetConnected(activity,"",0,0)
                }
            }
            return mIsActiveInternet
        }

        // upload the photo when connected
        override fun onPostExecute(isConnected: Boolean?) {
            val activity = mActivityRef.get()
            activity?.let {

                // Returns without uploading when there is no connection.
                if (!isConnected!!)
                    return

                activity.clsWebService?.uploadDeliveryPhoto(activity,activity.orderId?:"",activity.encodedImage?:"",activity.seqNo?:"0",object : ResponseListener{

                    override fun onResponse(message: String) {
                        Log.e(TAG,"message $message")

                        // The reference is read again here because the response arrives after
                        // onPostExecute has returned.
                        mActivityRef.get()?.setResult(Activity.RESULT_OK, Intent())
                        mActivityRef.get()?.finish()

                    }

                    // Failures are only logged, and the activity stays open.
                    override fun onResponseWithError(message: String) {
                        Log.e(TAG,"message $message")
                    }

                    override fun onError(error: Throwable) {
                        Log.e(TAG,"message ${error.localizedMessage}")
                    }

                })


            }
        }
    }

    companion object {
        /**
         * Used as the log tag by the upload callbacks.
         */
        internal val TAG = "ActTakeItemPhoto"
    }
}
