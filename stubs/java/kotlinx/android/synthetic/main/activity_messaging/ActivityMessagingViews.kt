// Stand-in for what the kotlinx.android.synthetic compiler plugin (kotlin-android-extensions)
// generates for layout activity_messaging: that plugin can't run with kotlin-maven-plugin. Each view
// with an id in the layout that the app uses becomes an extension property on Activity that finds
// the view by its R.id.
package kotlinx.android.synthetic.main.activity_messaging

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import my.com.evberia.R

val Activity.txtInput: EditText
    get() = findViewById(R.id.txtInput)

val Activity.listView: ListView
    get() = findViewById(R.id.listView)

val Activity.recyclerView: RecyclerView
    get() = findViewById(R.id.recyclerView)
