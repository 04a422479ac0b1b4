// Stand-in for the phone the app runs on (host: Robolectric). It does no more than a phone does:
// it has a device id, GPS and network location at a point the user sets, grants the permissions the
// app asks for when the user agrees, shows the activity in front with its dialogs, toasts and
// notifications, and passes on taps, typing, slides, the back key, scanned codes and push messages.
package stub.device

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.Notification
import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The system's own screens the app opens, and what the user can do there. */
private val SYSTEM_SCREENS = mapOf(
    Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "System settings: display over other apps. tap Allow, then back",
    Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "System settings: app permissions. tap Allow for location, then back")

class Phone(private val deviceId: String, private val out: PrintStream = System.out) {

    val app: Context = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val results = HashMap<Activity, Pair<Activity, Intent>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var systemScreen: Triple<Activity, Intent, Int>? = null
    private var handledPermission: Any? = null
    private var toastsSeen = 0
    var lat = 3.1390
    var lng = 101.6869

    val front: Activity? get() = stack.lastOrNull()?.get()

    /** Switches the phone on and opens the app's launcher activity, as a tap on its icon would. */
    fun boot() {
        PhoneJobScheduler.queued.clear(); PhoneServices.bound.clear()
        // A frame is drawn when the clock reaches it; drawing one does not move the clock.
        ShadowChoreographer.setPaused(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        located.add(app)
        location(lat, lng)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        PhoneCamera.install(app)
        prepareServices()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        open(launch)
        settle()
    }

    /** A bound service gets its binder the way the system hands it over once the service runs. */
    private fun prepareServices() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES)
        for (s in info.services ?: emptyArray()) {
            if (!s.name.startsWith(app.packageName)) continue
            val cls = Class.forName(s.name).asSubclass(Service::class.java)
            val controller = Robolectric.buildService(cls)
            services[s.name] = controller
            located.add(controller.get()); locationOn(controller.get())
            val binder = try { controller.get().onBind(Intent().setClassName(app, s.name)) } catch (e: Exception) { null }
            val component = ComponentName(app, s.name)
            val intents = shadowOf(app.packageManager).getIntentFiltersForService(component)
                .flatMap { f -> (0 until f.countActions()).map { Intent(f.getAction(it)) } } + Intent()
            if (binder != null) for (i in intents) shadowOf(app as android.app.Application)
                .setComponentNameAndServiceForBindServiceForIntent(i.setComponent(component), component, binder)
        }
    }

    /** Contexts whose location service the app may ask: each gets GPS and network on, at the point set. */
    private val located = ArrayList<Context>()

    private var fixedAt = 0L

    fun location(lat: Double, lng: Double) {
        this.lat = lat; this.lng = lng
        fixedAt = SystemClock.uptimeMillis()
        located.forEach { locationOn(it) }
    }

    /** Switches the context's GPS and network location on (unless only a new [fix] is due) and reports the position. */
    private fun locationOn(context: Context, fix: Boolean = false) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!fix) shadowOf(lm).setLocationEnabled(true)
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!fix) shadowOf(lm).setProviderEnabled(p, true)
            val l = Location(p)
            l.latitude = lat; l.longitude = lng; l.accuracy = 5f
            l.time = System.currentTimeMillis(); l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            shadowOf(lm).simulateLocation(l)
        }
    }

    private fun open(intent: Intent, from: Activity? = null, requestCode: Int = -1) {
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { ComponentName(it.packageName, it.name) }
        val cls = component?.takeIf { it.packageName == app.packageName }?.className
            ?.let { try { Class.forName(it) } catch (e: ClassNotFoundException) { null } }
        if (cls == null) {
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return
            out.println("(outside the app) ${intent.action ?: ""} ${intent.dataString ?: ""}".trim())
            if (from != null && intent.action in SYSTEM_SCREENS) {
                systemScreen = Triple(from, intent, requestCode)
                stack.lastOrNull()?.let { it.pause(); it.stop() }
                out.println(SYSTEM_SCREENS[intent.action])
            } else if (from != null && requestCode >= 0) {
                shadowOf(from).receiveResult(intent, Activity.RESULT_CANCELED, null)
            }
            return
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) close(stack.last())
        var finished: ActivityController<out Activity>? = null
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && stack.any { it.get().javaClass == cls }) {
            while (stack.last().get().javaClass != cls) close(stack.last())
            val launchMode = app.packageManager.getActivityInfo(ComponentName(app, cls.name), 0).launchMode
            if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                stack.last().newIntent(intent).restart().resume(); return
            }
            // Without single top the old one is finished: a new one is created, then the old one is destroyed.
            finished = stack.removeAt(stack.size - 1)
        }
        if (finished == null) stack.lastOrNull()?.let { it.pause(); it.stop() }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent)
        stack.add(controller)
        located.add(controller.get()); locationOn(controller.get())
        controller.setup()
        finished?.let { close(it) }
        if (from != null && requestCode >= 0) results[controller.get()] = from to intent
    }

    private fun close(c: ActivityController<out Activity>) {
        val a = c.get()
        // Only the screen in front is running; the others are stopped already.
        val running = c == stack.lastOrNull() && systemScreen == null
        stack.remove(c)
        located.remove(a)
        try { (if (running) c.pause().stop() else c).destroy() } catch (e: Exception) { }
        results.remove(a)?.let { (parent, request) ->
            shadowOf(parent).receiveResult(request, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        }
    }

    /** Runs the app until nothing more is waiting: started services and screens, finished screens, and (with [frames]) a frame asked for. */
    fun settle(frames: Boolean = true) {
        for (round in 0 until 50) {
            idle()
            var changed = frames && nextFrame()
            while (true) {
                val s = shadowOf(app as android.app.Application).nextStartedService ?: break
                changed = true
                if (PhoneServices.boundOnly(s)) continue
                val name = s.component?.className ?: continue
                val c = services[name] ?: continue
                if (c.get().application == null || !created.contains(name)) { c.create(); created.add(name) }
                c.withIntent(s).startCommand(0, ++startId)
            }
            while (true) {
                val i = shadowOf(app as android.app.Application).nextStartedActivity ?: break
                val top = stack.lastOrNull()?.get()
                val forResult = top?.let { shadowOf(it).peekNextStartedActivityForResult() }
                if (top != null && forResult != null && forResult.intent.filterEquals(i)) {
                    shadowOf(top).nextStartedActivityForResult
                    open(i, top, forResult.requestCode)
                } else open(i, top)
                changed = true
            }
            if (runJobs()) changed = true
            for (c in stack.toList()) if (c.get().isFinishing) {
                val top = c == stack.last()
                close(c); changed = true
                if (top) stack.lastOrNull()?.let { it.restart(); it.resume() }
            }
            if (!changed) return
        }
    }

    /** The system runs the app's due jobs: it binds each job's service and hands it the queued work. */
    private fun runJobs(): Boolean {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        var ran = false
        for (job in scheduler.allPendingJobs) {
            val work = PhoneJobScheduler.queued.remove(job.id) ?: continue
            scheduler.cancel(job.id)
            val name = job.service.className
            val c = services[name] ?: continue
            if (c.get().application == null || !created.contains(name)) { c.create(); created.add(name) }
            val callback = object : IJobCallback.Stub() {
                override fun dequeueWork(jobId: Int): JobWorkItem? = work.removeFirstOrNull()
                override fun completeWork(jobId: Int, workId: Int) = true
                override fun jobFinished(jobId: Int, reschedule: Boolean) {}
                override fun acknowledgeStartMessage(jobId: Int, ongoing: Boolean) {}
                override fun acknowledgeStopMessage(jobId: Int, reschedule: Boolean) {}
                override fun acknowledgeGetTransferredDownloadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
                override fun acknowledgeGetTransferredUploadBytesMessage(jobId: Int, workId: Int, bytes: Long) {}
                override fun updateEstimatedNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) {}
                override fun updateTransferredNetworkBytes(jobId: Int, item: JobWorkItem?, down: Long, up: Long) {}
                override fun setNotification(jobId: Int, id: Int, notification: Notification?, policy: Int) {}
            }
            val params = JobParameters(callback, null, job.id, job.extras, job.transientExtras, null, 0, true, false, false, null, null, null)
            IJobService.Stub.asInterface(c.get().onBind(Intent().setComponent(job.service))).startJob(params)
            ran = true
        }
        return ran
    }

    private val created = HashSet<String>()
    private var startId = 0

    private fun idle() {
        try {
            shadowOf(Looper.getMainLooper()).idle()
        } catch (e: Throwable) {
            crash(e)
        }
    }

    /**
     * Draws the frame the screen has asked for: the clock moves on to it, as the time a command takes.
     * True when it lays the screen out anew (which may ask for more).
     */
    private fun nextFrame(): Boolean {
        val due = ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeMillis() * 1_000_000
        if (due <= 0) return false
        val layout = roots().any { it.isLayoutRequested }
        try { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((due + 999_999) / 1_000_000)) } catch (e: Throwable) { crash(e) }
        return layout
    }

    private fun crash(e: Throwable) {
        val cause = generateSequence(e) { it.cause }.last()
        out.println("CRASH: $cause")
        cause.stackTrace.filter { it.className.startsWith("my.com.evberia") }.take(4).forEach { out.println("    at $it") }
    }

    /** The app, its main looper and its background threads run for [seconds]. */
    fun waitFor(seconds: Double) {
        // The screen's clock moves on the whole time however slow the machine is, in steps as long as the
        // real time each took, so it keeps pace with the server's; the app's threads get the same in real time.
        val total = (seconds * 1000).toLong()
        var moved = 0L
        var last = System.nanoTime()
        do {
            Thread.sleep(minOf(100L, total - moved))
            val now = System.nanoTime()
            val step = minOf(total - moved, (now - last) / 1_000_000)
            last = now
            moved += step
            try { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)) } catch (e: Throwable) { crash(e) }
            // GPS and network keep reporting the position, about once a second.
            if (SystemClock.uptimeMillis() - fixedAt >= 1000) { fixedAt = SystemClock.uptimeMillis(); located.forEach { locationOn(it, fix = true) } }
            drawFrame()
            settle(frames = false)
        } while (moved < total)
    }

    private var frame: Bitmap? = null

    /** The screen draws a frame, which moves on what scrolls by itself (a closing drawer, a pager settling). */
    private fun drawFrame() {
        val v = front?.window?.decorView ?: return
        if (v.width == 0 || v.height == 0) return
        if (frame?.width != v.width || frame?.height != v.height) frame = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        try { v.draw(Canvas(frame!!)) } catch (e: Throwable) { crash(e) }
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun roots(): List<View> {
        val r = ArrayList<View>()
        dialogs().reversed().mapNotNullTo(r) { it.window?.decorView }
        front?.window?.decorView?.let { r.add(it) }
        return r
    }

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID || v.id == 0) null else try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { null }

    private fun walk(v: View, visit: (View) -> Unit) {
        if (!v.isShown) return
        visit(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), visit)
    }

    fun screen() {
        settle()
        out.println("== ${front?.javaClass?.simpleName ?: "(no screen)"}")
        systemScreen?.let { out.println(SYSTEM_SCREENS[it.second.action]); return }
        val perm = front?.let { shadowOf(it).lastRequestedPermission }
        if (perm != null && perm !== handledPermission)
            out.println("Permission asked: ${perm.requestedPermissions.joinToString()} -- tap Allow or Deny")
        for (d in dialogs()) out.println("-- dialog ${d.javaClass.simpleName}")
        for (root in roots()) walk(root) { v ->
            val id = idName(v)
            val text = when (v) {
                is EditText -> "[${v.text}]" + (if (v.text.isEmpty() && v.hint != null) " hint:${v.hint}" else "")
                is CompoundButton -> "${v.text} (${if (v.isChecked) "on" else "off"})"
                is WebView -> v.url?.let { "page $it" }
                is TextView -> v.text?.toString()?.takeIf { it.isNotBlank() }
                else -> v.contentDescription?.takeIf { v.isClickable }?.let { "[$it]" }
            }
            if (id != null || text != null) {
                if (id != null && text == null && !v.isClickable && v is ViewGroup) return@walk
                out.println("  ${id ?: "-"}: ${text ?: ""}".trimEnd())
            }
        }
        val toasts = shadowOf(app as android.app.Application).shownToasts
        for (t in toasts.drop(toastsSeen)) {
            val words = ArrayList<String>()
            if (t == toasts.last() && t.view == null) ShadowToast.getTextOfLatestToast()?.let { words.add(it) }
            fun texts(v: View) { if (v is TextView && !v.text.isNullOrBlank()) words.add(v.text.toString()); if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i)) }
            t.view?.let { texts(it) }
            out.println("toast: " + words.joinToString(" "))
        }
        toastsSeen = toasts.size
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(nm).allNotifications)
            out.println("notification: ${n.extras.getCharSequence("android.title") ?: ""} ${n.extras.getCharSequence("android.text") ?: ""}".trimEnd())
    }

    /** The view a finger would hit: by id name, else by its text; one that reacts to a tap first. */
    private fun find(target: String): View? {
        val id = app.resources.getIdentifier(target, "id", app.packageName)
        for (root in roots()) {
            val hits = ArrayList<View>()
            walk(root) { v -> if (id != 0 && v.id == id) hits.add(v) }
            if (hits.isEmpty()) walk(root) { v -> if (v is TextView && v.text?.toString().equals(target, true)) hits.add(v) }
            if (hits.isEmpty()) walk(root) { v -> if (v.contentDescription?.toString().equals(target, true)) hits.add(v) }
            if (hits.isNotEmpty()) return hits.firstOrNull { it.hasOnClickListeners() } ?: hits.first()
        }
        return null
    }

    fun tap(target: String) {
        systemScreen?.let { (_, request) ->
            if (target.equals("Allow", true)) {
                if (request.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) ShadowSettings.setCanDrawOverlays(true)
                else shadowOf(app as android.app.Application).grantPermissions(
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                out.println("allowed")
                return
            }
        }
        val a = front
        val perm = a?.let { shadowOf(it).lastRequestedPermission }
        if (a != null && perm != null && perm !== handledPermission &&
            (target.equals("Allow", true) || target.equals("Deny", true))) {
            handledPermission = perm
            val allow = target.equals("Allow", true)
            if (allow) shadowOf(a.application).grantPermissions(*perm.requestedPermissions)
            val grants = IntArray(perm.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            a.onRequestPermissionsResult(perm.requestCode, perm.requestedPermissions, grants)
            settle(); return
        }
        val v = find(target)
        if (v != null) {
            // The finger lands on the innermost view that reacts: one with a click listener, else a
            // list row, else the nearest clickable view.
            var hit: View? = v
            while (hit != null && !hit.hasOnClickListeners() && hit.parent !is AdapterView<*>) hit = hit.parent as? View
            if (hit != null && !hit.hasOnClickListeners()) {
                val av = hit.parent as AdapterView<*>
                val pos = av.getPositionForView(hit)
                av.performItemClick(hit, pos, av.getItemIdAtPosition(pos))
            } else {
                val clicked = hit ?: generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v
                // A finger on a disabled view clicks nothing.
                if (!clicked.isEnabled) return out.println("disabled: $target")
                clicked.performClick()
            }
            settle(); return
        }
        if (menuItem(target)) { settle(); return }
        out.println("not found: $target")
    }

    private fun menuItem(target: String): Boolean {
        val a = front ?: return false
        val id = app.resources.getIdentifier(target, "id", app.packageName)
        val navs = ArrayList<NavigationView>()
        a.window?.decorView?.let { walk(it) { v -> if (v is NavigationView) navs.add(v) } }
        for (nav in navs) for (i in 0 until nav.menu.size()) {
            val item = nav.menu.getItem(i)
            if (item.itemId == id || item.title?.toString().equals(target, true)) {
                nav.menu.performIdentifierAction(item.itemId, 0); return true
            }
        }
        val menu = shadowOf(a).optionsMenu ?: return false
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.itemId == id || item.title?.toString().equals(target, true)) {
                a.onOptionsItemSelected(item); return true
            }
        }
        return false
    }

    private var typed: View? = null

    fun type(target: String, text: String) {
        val v = find(target) as? TextView ?: return out.println("not found: $target")
        v.requestFocus()
        typed = v
        v.text = text
        settle()
    }

    /** The keyboard's Enter key, pressed on the field last typed into. */
    fun enter() {
        val v = typed?.takeIf { it.isShown } ?: return out.println("no field to press Enter on")
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) v.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_ENTER))
        settle()
    }

    /**
     * A finger drag from the left edge of the view to its right edge, or the other way ("left"); or
     * from its bottom edge to its top ("up", which brings up what lies below), or the other way ("down").
     */
    fun slide(target: String, direction: String = "right") {
        val v = find(target) ?: return out.println("not found: $target")
        val t0 = SystemClock.uptimeMillis()
        val vertical = direction == "up" || direction == "down"
        val back = direction == "left" || direction == "up"
        val size = (if (vertical) v.height else v.width).toFloat()
        fun ev(action: Int, p: Float, t: Long) = MotionEvent.obtain(t0, t, action, if (vertical) v.width / 2f else p,
            if (vertical) p else v.height / 2f, 0).also { v.dispatchTouchEvent(it); it.recycle() }
        fun p(f: Float) = if (back) size * (1 - f) else size * f
        ev(MotionEvent.ACTION_DOWN, if (back) size - 2f else 2f, t0)
        for (i in 1..20) ev(MotionEvent.ACTION_MOVE, p(i / 20f), t0 + i * 16)
        ev(MotionEvent.ACTION_UP, p(1f), t0 + 400)
        settle()
    }

    fun back() {
        systemScreen?.let { (from, request, code) ->
            systemScreen = null
            stack.lastOrNull()?.let { it.restart(); it.resume() }
            if (code >= 0) shadowOf(from).receiveResult(request, Activity.RESULT_CANCELED, null)
            settle(); return
        }
        val d = dialogs().lastOrNull()
        if (d != null) d.onBackPressed() else front?.onBackPressed()
        settle()
    }

    /** The scanner screen sees a QR code holding [text]. */
    fun scan(text: String) {
        val a = front ?: return
        a.setResult(Activity.RESULT_OK, Intent("com.google.zxing.client.android.SCAN")
            .putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
        a.finish()
        settle()
    }

    /** A push message, broadcast to the app's receivers as the push service delivers it. */
    fun push(json: String) {
        val o = JSONObject(json)
        val b = Bundle()
        for (k in o.keys()) b.putString(k, o.get(k).toString())
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).putExtras(b))
        settle()
    }

    /** A link opened outside the app (a tap in another app, a browser's redirect), as the phone opens it. */
    fun link(url: String) {
        open(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        settle()
    }

    /** The web page in front goes on to [url], as its own link or a redirect takes it there. */
    fun web(url: String) {
        var page: WebView? = null
        for (root in roots()) walk(root) { v -> if (page == null && v is WebView) page = v }
        val w = page ?: return out.println("no web page")
        shadowOf(w).performSuccessfulPageLoadClientCallbacks()
        w.loadUrl(url)
        settle()
    }

    fun shot(file: String) {
        val v = front?.window?.decorView ?: return out.println("no screen")
        val bmp = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        dialogs().forEach { d -> d.window?.decorView?.let { dv -> Canvas(bmp).also { c -> c.translate(((v.width - dv.width) / 2).toFloat(), ((v.height - dv.height) / 2).toFloat()); dv.draw(c) } } }
        FileOutputStream(File(file)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("saved $file")
    }

    /** Reads typed commands until quit or the end of input. */
    fun run(input: BufferedReader) {
        boot()
        waitFor(2.0)
        var any = false
        val typed = LinkedBlockingQueue<Optional<String>>()
        Thread { while (true) { val l = input.readLine(); typed.put(Optional.ofNullable(l)); if (l == null) break } }.apply { isDaemon = true }.start()
        while (true) {
            // While no command is typed, the app's posted work runs as a phone's main thread runs it.
            var next = typed.poll()
            while (next == null) { settle(frames = false); next = typed.poll(50, TimeUnit.MILLISECONDS) }
            val line = next.orElse(null) ?: break
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts[0].isEmpty()) continue
            any = true
            out.println("> ${line.trim()}")
            try {
                when (parts[0]) {
                    "screen" -> screen()
                    "tap" -> tap(line.trim().substringAfter(' ').trim())
                    "type" -> type(parts[1], parts.getOrElse(2) { "" })
                    "enter" -> enter()
                    "slide" -> slide(parts[1], parts.getOrElse(2) { "right" })
                    "back" -> back()
                    "wait" -> waitFor(parts[1].toDouble())
                    "location" -> location(parts[1].toDouble(), parts[2].toDouble())
                    "scan" -> scan(line.trim().substringAfter(' ').trim())
                    "push" -> push(line.trim().substringAfter(' ').trim())
                    "link" -> link(parts[1])
                    "web" -> web(parts[1])
                    "shot" -> shot(parts[1])
                    "quit" -> return
                    else -> out.println("unknown command: ${parts[0]}")
                }
            } catch (e: Throwable) {
                crash(e)
            }
        }
        if (!any) screen()
    }
}
