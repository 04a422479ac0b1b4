package my.com.evberia.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import my.com.evberia.R
import my.com.evberia.cls.ClsDatabaseHandler

/**
 * Fragment handling other settings, contains languages,
 * app update and version details
 */
class SettingsOthers : Fragment() {

   override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View? {
      return inflater.inflate(R.layout.settings_others, container, false)
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      loadClickEvents()
      loadDriverDetails()
   }

   /**
    * Init all click events and assign action
    */
   private fun loadClickEvents() {
      // The Language screen opens inside frameLayoutSettings of the fragment at R.id.frame_layout,
      // not inside this fragment. The back-stack entry lets Back return here. If no fragment is at
      // frame_layout, the safe calls make the click do nothing.
      requireView().findViewById<LinearLayout>(R.id.pnlLanguage)?.setOnClickListener {
         // Process loading on the Parent fragment frame layout
         val fragView = activity?.supportFragmentManager?.findFragmentById(R.id.frame_layout)
         // Load new fragment when click on language
         fragView?.childFragmentManager?.beginTransaction()?.replace(R.id.frameLayoutSettings, Language())
            ?.addToBackStack(null)
            ?.commit()
      }

      requireView().findViewById<Button>(R.id.btnUpdate)?.setOnClickListener {
         // Uses Intent.ACTION_VIEW with a market: URI, so the Play Store app handles the link.
         val viewIntent = Intent("android.intent.action.VIEW", Uri.parse(GOOGLE_PLAY_LINK))
         try {
            startActivity(viewIntent)
         } catch (e: ActivityNotFoundException) {
            // No installed app can open the store link
         }
      }
   }

   /**
    * Load driver details
    */
   private fun loadDriverDetails() {
      // Open and close the database handler
      ClsDatabaseHandler(activity!!).close()

      // Display version code on screen
      requireView().findViewById<TextView>(R.id.txtVersion)?.let {
         // The version shown is a fixed string, not read from the package info, so it must be
         // updated by hand on each release.
         val strVersionCode = "3.0.49"
         it.text = getString(R.string.version_code, strVersionCode)
      }
   }

   override fun onDestroy() {
      super.onDestroy()
      System.runFinalization()
      Runtime.getRuntime().gc()
      System.gc()
   }

   companion object {

      var GOOGLE_PLAY_LINK = "market://details?id=my.com.evberia"
      fun newInstance() = SettingsOthers()
   }
}
