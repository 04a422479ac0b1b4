/*
 * Shows the driver's taxi services in a list and lets the driver switch each one on or off through
 * the web service. After the view is created, a handler post delayed by 250 ms starts
 * GetSettingsServices. That task fetches the list off the main thread, hides the progress panel
 * and builds an adapter whose callback calls updateServices. updateServices refuses to disable the
 * last enabled service; otherwise it starts RequestUpdateType, which changes the local flag only
 * after the server answers "1". Both tasks reach the fragment through a weak reference and do
 * nothing if it has been collected.
 */
package my.com.evberia.fragment

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.WeakReference

import my.com.evberia.R
import my.com.evberia.adapter.SettingsServicesAdapter
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjTaxiServices
import my.com.evberia.tools.DialogHelper

class SettingsServices : Fragment() {
   /**
    * Nullable so that onDestroy can drop it. A task that runs after that finds null here: the call
    * yields null, and the `!!` in GetSettingsServices throws into its catch block.
    */
   private var clsWebService: ClsWebService? = ClsWebService()
   private var mContext: Context? = null
   /**
    * Replaced by the fetched list, which is the same object the adapter holds. The positions given
    * to updateServices index into it, so the two stay in step.
    */
   private var settingsServicesList = ArrayList<ObjTaxiServices>()
   private var listAdapter: SettingsServicesAdapter? = null
   private var handle: Handler? = null

   override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View? {
      return inflater.inflate(R.layout.setting_services, container, false)
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      mContext = activity
      handle = Handler()
      // The delay lets the view settle before the fetch starts. The task reads views through
      // requireView, so the view must still exist when it finishes.
      handle!!.postDelayed({ GetSettingsServices(this@SettingsServices).execute() }, 250)
   }

   /**
    * Example: if only one service is enabled and the driver taps it, the alert is shown. If two
    * are enabled, the toggle request goes ahead.
    */
   fun updateServices(position: Int) {
      // Requires the adapter from GetSettingsServices to exist. Its callback is how this method is
      // reached in this class.
      val totalEnableServices: Int = listAdapter!!.totalEnableServices
      // Compare if is only 1 items in the list, not allow to disable the service
      if (totalEnableServices <= 1 && settingsServicesList[position].isDriverEnable) {
         // Display reminder message to the driver that the application required at least 1 product type to function
         DialogHelper.showAlertMessage(
            mContext!!, "",
            getString(R.string.error_msg)
         )
      } else {
         // The requested status is the opposite of the current flag: enabled sends 0 and disabled
         // sends 1. The local flag is left as it is until the server confirms.
         val intStatus = if (!settingsServicesList[position].isDriverEnable) 1 else 0
         RequestUpdateType(
            this,
            ClsLogin.instance?.driverRECID!!,
            settingsServicesList[position].strTaxiTitle!!,
             intStatus,
             position
         ).execute()
      }
   }

   /**
    * Async task - GetSettingsServices
    * Parm1 - String | No parameter is used
    * Parm2 - Void | Publish progress of the update on the page bar so no parameter is required
    * Parm3 - ArrayList<ObjTaxiServices> | return ArrayList<ObjTaxiServices> to onPostExecute
    */
   class GetSettingsServices(fragment: SettingsServices) :
      AsyncTask<String?, Void?, ArrayList<ObjTaxiServices>?>() {
      private val mFragmentRef: WeakReference<SettingsServices> = WeakReference(fragment)
      /**
       * Stays null if the fragment is gone or the call throws, so onPostExecute receives null.
       */
      private var settingsServicesList: ArrayList<ObjTaxiServices>? = null

      override fun doInBackground(vararg placesURL: String?): ArrayList<ObjTaxiServices>? {
         try {
            val strDriverRECID = ClsLogin.instance?.driverRECID
            val activityReference = mFragmentRef.get()
            if (activityReference != null) {
               settingsServicesList = activityReference.clsWebService?.taxiGetServices(strDriverRECID)!!
            }
         } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(this.javaClass.simpleName, "${e.message}")
         }
         return settingsServicesList
      }

      override fun onPostExecute(arrayListTS: ArrayList<ObjTaxiServices>?) {
         try {
            val activityReference = mFragmentRef.get()
            if (activityReference != null) {
               // The progress panel is hidden even when the result is null or empty. In that case
               // the list is simply left without an adapter.
               activityReference.requireView().findViewById<LinearLayout>(R.id.pnlProgressbarServices)?.visibility = View.GONE

               // proceed to process only when there are item(s) in the list
               if (arrayListTS != null && arrayListTS.isNotEmpty()) {
                  // Sharing the fetched list lets updateServices and RequestUpdateType index the
                  // same items that the adapter displays.
                  activityReference.settingsServicesList = arrayListTS
                  // Init listener for when update product type
                  activityReference.listAdapter =
                     SettingsServicesAdapter(arrayListTS, listener =
                     { activityReference.updateServices(it) }
                     )

                  // Attached adapter to the listview
                  activityReference.requireView().findViewById<ListView>(R.id.lvServices)?.let { lvServices ->
                     // inflate the header view of the list
                     val header: View = LayoutInflater.from(activityReference.mContext!!)
                        .inflate(R.layout.header_your_services, lvServices, false)

                     // add the header view to the ListView
                     activityReference.requireView().findViewById<ListView>(R.id.lvServices)?.addHeaderView(header)
                     // The header is added before the adapter is set. Older ListView versions
                     // reject addHeaderView after setAdapter.
                     activityReference.requireView().findViewById<ListView>(R.id.lvServices)?.adapter =
                        activityReference.listAdapter
                  }
               }
            }
         } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(this.javaClass.simpleName, "${e.message}")
         }
      }
   }

   /**
    * Update product type
    */
   private class RequestUpdateType(
      fragment: SettingsServices,
      private val strDriverRECID: String,
      private val strProductType: String,
      private val intStatus: Int,
      private val position: Int
   ) : AsyncTask<String?, Void?, ObjErrMsg>() {

      /**
       * Stays null if the fragment has been collected or the request throws. onPostExecute then
       * ignores the result.
       */
      private var objReturn: ObjErrMsg? = null
      private val mActivityRef: WeakReference<SettingsServices> = WeakReference(fragment)

      override fun doInBackground(vararg placesURL: String?): ObjErrMsg? {
         val activityReference = mActivityRef.get()
         if (activityReference != null) {
            try {
               objReturn = activityReference.clsWebService?.taxiUpdateServices(strDriverRECID, strProductType, intStatus)
            } catch (e: Exception) {
               FirebaseCrashlytics.getInstance().recordException(e)
               Log.e(this.javaClass.name, "${e.message}")
            }
         }
         return objReturn
      }

      override fun onPostExecute(objErrMsg: ObjErrMsg?) {
         super.onPostExecute(objErrMsg)
         try {
            val activityReference = mActivityRef.get()
            if (activityReference != null) {
               // "1" confirms the change, so the local flag is set to the requested status. "0" shows the
               // server message only when it is non-empty. Any other value or null is ignored.
               if (objErrMsg?.strReturn == "1") {
                  // The flag is set from intStatus rather than toggled again, so it matches
                  // exactly what the server accepted.
                  activityReference.settingsServicesList[position].isDriverEnable = intStatus == 1
                  // Redraws the rows so the switch shows the confirmed state. The enabled count
                  // read by updateServices comes from the adapter.
                  activityReference.listAdapter?.notifyDataSetChanged()
               } else if (objErrMsg?.strReturn == "0") {
                  // check for error message and display the message
                  if (!objErrMsg.strErrMsg.isNullOrEmpty()) {
                     DialogHelper.showAlertMessage(activityReference.mContext!!, "",
                        objErrMsg.strErrMsg!!
                     )
                  }
               }
            }
         } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(this.javaClass.name, "${e.message}")
         }
      }
   }

   /**
    * Clears the context and the web service. A task that finishes after this hits null fields; its
    * exception is recorded and logged by that task's catch block.
    */
   override fun onDestroy() {
      super.onDestroy()
      mContext = null
      clsWebService = null
      System.runFinalization()
      Runtime.getRuntime().gc()
      System.gc()
   }

   companion object {
      fun newInstance() = SettingsServices()
   }
}
