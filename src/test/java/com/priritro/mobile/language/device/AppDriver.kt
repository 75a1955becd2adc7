package com.priritro.mobile.language.device

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Stand-in for the phone the app runs on (Robolectric is the host). It grants the manifest's
 * permissions as a user tapping Allow would, launches the manifest's launcher activity, starts
 * each activity the app asks for (singleTask and singleTop as the manifest says), finishes the
 * ones that finish, runs the services the app starts and stops, plays every media source (one
 * length for all: the host decodes nothing), and brings a user's taps, typing, the keyboard's
 * action key and Back to the windows on screen, dialogs and popups included, as a finger and a
 * keyboard give them. The start command (DeviceSession) and the tests drive the app through it.
 */
class AppDriver {
    /**
     * Robolectric's application for the current test.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The back stack, with the top activity last. Each controller drives one activity's lifecycle.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    // the running services by class name, each created once until it is stopped
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * One counter for every service, so each start command gets a higher id than the last.
     */
    private var startId = 0
    /**
     * Set once the app exits. From then on every guarded action does nothing.
     */
    var exited = false
        private set

    val activity: Activity? get() = stack.lastOrNull()?.get()

    // windows an earlier test in this JVM left behind are not on this device's screen
    private val leftovers = rootViews()

    init {
        // Every data source gets a length of MEDIA_LENGTH_MS and no preparation delay, so prepare
        // succeeds for any source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH_MS, 0) }
    }

    /** The running instance of the app's service of that class, as the system holds it; null when none runs. */
    fun <T : Service> service(cls: Class<T>): T? = services[cls.name]?.get()?.let { cls.cast(it) }

    fun start(): AppDriver {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // All requested permissions are granted. A manifest that requests none gives an empty
        // array.
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: emptyArray()))
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws when the manifest declares no launcher activity.
        val found = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        return launch(launcher.setComponent(ComponentName(found.packageName, found.name)))
    }

    /** Starts an activity as the system would, then lets the app settle. */
    fun launch(intent: Intent): AppDriver {
        guard { open(intent) }
        return settle()
    }

    private fun open(intent: Intent) {
        // An explicit component is used as given, otherwise the intent is resolved. An intent
        // nothing resolves starts nothing.
        val component = intent.component
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }
            ?: return
        val info = app.packageManager.getActivityInfo(component, 0)
        // The most recent instance of that class, when several are stacked.
        val existing = stack.indexOfLast { it.get().javaClass.name == component.className }
        // singleTask or CLEAR_TOP reuse an instance anywhere in the stack. singleTop reuses it
        // only when it is on top.
        val reuse = existing >= 0 && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK ||
            intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 ||
            (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && existing == stack.size - 1))
        if (reuse) {
            // Everything above the reused instance is finished and taken off, top first.
            while (stack.size - 1 > existing) {
                stack.last().get().finish()
                close(stack.size - 1)
            }
            val top = stack.last()
            // The intent reaches a paused activity, which then resumes, the order in which
            // onNewIntent runs.
            top.pause()
            top.newIntent(intent)
            top.resume()
            return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<out Activity>
        // The old top pauses before the new one is created, as on a device.
        stack.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(cls, intent)
        stack.add(controller)
        controller.create()
        // An activity that finishes in onCreate is never started. The one beneath was only paused,
        // so it just resumes.
        if (controller.get().isFinishing) {
            stack.remove(controller)
            controller.destroy()
            stack.lastOrNull()?.resume()
            return
        }
        controller.start().postCreate(null).resume().visible()
        // The previous top stops only after the new one is visible.
        if (stack.size > 1) stack[stack.size - 2].stop()
    }

    // Takes the finished activity at index off the stack; the one beneath comes back when it was on top.
    private fun close(index: Int) {
        val controller = stack.removeAt(index)
        // After removeAt, the index equals the size only if the removed entry was last.
        val wasTop = index == stack.size
        if (wasTop) {
            controller.pause()
            // The activity beneath goes through restart, start and resume, the path of coming back
            // from stopped.
            stack.lastOrNull()?.restart()?.start()?.resume()
        }
        controller.stop().destroy()
    }

    /**
     * Does the next thing the system does for services: destroys one that stopped itself, hands the
     * next intent the app sent to its service (created on its first intent), or destroys the next
     * one the app stopped; false when there was nothing to do.
     */
    private fun runService(): Boolean {
        // A service that stopped itself is destroyed before any new intent is delivered.
        val stoppedSelf = services.entries.firstOrNull { shadowOf(it.value.get()).isStoppedBySelf }?.key
        val intent = if (stoppedSelf == null) shadowOf(app).nextStartedService else null
        if (intent != null) {
            // An intent that resolves to no service is still consumed and counts as work done.
            val name = intent.component?.className ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: return true
            // Only the first intent for a class creates the service. Later ones go to the same
            // instance.
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            return true
        }
        val stopped = stoppedSelf ?: shadowOf(app).nextStoppedService?.component?.className ?: return false
        // A stop for a service that is not running removes nothing but still counts as work.
        services.remove(stopped)?.destroy()
        return true
    }

    /** Lays out now the windows whose views asked for it, as the next frame would; false when none did. */
    private fun layOut(): Boolean {
        val pending = windows().filter { it.isLayoutRequested }
        // A root view's parent is its ViewRootImpl, which runs the frame's traversal.
        pending.forEach { root -> root.parent?.let { traversal.invoke(it) } }
        // Only a window whose request was cleared counts, so a root that keeps requesting layout
        // cannot keep settle busy.
        return pending.any { !it.isLayoutRequested }
    }

    /**
     * A frame (16 ms) while a ViewPager turns a page: drawing it moves it on, as the display's
     * frames do until the page rests and the pager has let go of the pages it left behind; false
     * when no page is turning.
     */
    private fun turnPages(): Boolean {
        // The scroll state is private, so it is read by reflection.
        val settling = ViewPager::class.java.getDeclaredField("mScrollState").apply { isAccessible = true }
        val turning = windows().flatMap { views(it) }.filterIsInstance<ViewPager>()
            .filter { it.width > 0 && (it.scrollX != it.currentItem * (it.width + it.pageMargin) || settling.getInt(it) == ViewPager.SCROLL_STATE_SETTLING) }
        if (turning.isEmpty()) return false
        // The clock moves one frame before computeScroll, so the scroller has time to advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        turning.forEach { it.computeScroll() }
        return true
    }

    /** Runs what is due on the main thread and follows the activities and services that started or ended. */
    fun settle(): AppDriver {
        guard {
            // At most 200 rounds, so an app that keeps making work still lets the caller go on.
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                val next = shadowOf(app).nextStartedActivity
                val finished = stack.indexOfLast { it.get().isFinishing }
                when {
                    next != null -> open(next)
                    finished >= 0 -> close(finished)
                    runService() || layOut() || turnPages() -> {}
                    else -> return@guard
                }
            }
        }
        return this
    }

    /** Lets ms of time pass, on the clock and for the app's background work (network, downloads). */
    fun wait(ms: Long): AppDriver {
        var left = ms
        while (left > 0 && !exited) {
            // Steps of at most 50 ms, e.g. 120 ms runs as 50, 50 and 20. The real sleep lets
            // background threads run, and the clock step runs the main thread's delayed work.
            val step = minOf(left, 50L)
            Thread.sleep(step)
            guard { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)) }
            settle()
            left -= step
        }
        return this
    }

    /** Waits up to timeoutMs (real and clock time) until the condition holds; false if it never does. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end && !exited) {
            // A condition that throws, for example on a view not yet shown, counts as false.
            if (runCatching(condition).getOrDefault(false)) return true
            wait(50)
        }
        // One last check after the deadline, so work done during the final wait still counts.
        return runCatching(condition).getOrDefault(false)
    }

    private inline fun guard(block: () -> Unit) {
        if (exited) return
        try {
            block()
        } catch (t: Throwable) {
            // Only the app's exit is absorbed. Any other error fails the caller.
            if (!AppExit.isExit(t)) throw t
            exited = true
        }
    }

    /** The windows on screen, bottom to top: the activity's, then dialogs and popups. */
    private fun rootViews(): List<View> {
        // WindowManagerGlobal is hidden API, so it is reached by reflection. The list is copied so
        // later windows do not change the result.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return ArrayList(field.get(instance) as List<View>)
    }

    fun windows(): List<View> {
        // Windows are compared by identity, not equals.
        val views = rootViews().filter { v -> leftovers.none { it === v } }
        // the activity's own window lies beneath the dialogs and popups, even those it opened in onCreate;
        // the windows of the activities beneath it are hidden
        val decor = activity?.window?.peekDecorView()
        val hidden = stack.dropLast(1).map { it.get().window.peekDecorView() }
        return views.filter { it.isShown && it.isAttachedToWindow && hidden.none { h -> h === it } }
            .sortedBy { if (it === decor) 0 else 1 }
    }

    /**
     * The windows that take taps, bottom to top: while a dialog shows, it and the windows above it,
     * else all; a toast takes none.
     */
    private fun touchable(): List<View> {
        val all = windows().filter { (it.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_TOAST }
        // Dialog windows have TYPE_APPLICATION, unlike the activity's own window.
        val dialog = all.indexOfLast { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION }
        // With no dialog, indexOfLast gives -1 and maxOf(…, 0) keeps every window.
        return all.drop(maxOf(dialog, 0))
    }

    /**
     * Whether the view lies in its window's visible area: inside each ancestor's bounds, except
     * that a vertically scrolling container brings any of its rows into view, as a finger does.
     */
    private fun onScreen(v: View): Boolean {
        val r = Rect(0, 0, v.width, v.height)
        var child = v
        var parent = v.parent
        while (parent is ViewGroup) {
            // Moves the rectangle into the parent's coordinates, minus the parent's own scroll.
            r.offset(child.left - parent.scrollX, child.top - parent.scrollY)
            // Inside a scrolling parent the row is stretched to the parent's full height, so it
            // never counts as scrolled out of view.
            if (parent.canScrollVertically(1) || parent.canScrollVertically(-1)) r.set(r.left, 0, r.right, parent.height)
            // A view lying wholly outside any ancestor is off screen.
            if (!r.intersects(0, 0, parent.width, parent.height)) return false
            child = parent
            parent = parent.parent
        }
        return true
    }

    /**
     * Defaults to the topmost window. It throws when no window shows.
     */
    fun views(root: View = windows().last()): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            // A hidden or off-screen view hides its whole subtree.
            if (!v.isShown || !onScreen(v)) return
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun idName(v: View): String? =
        if (v.id == View.NO_ID || v.id ushr 24 == 0) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    /** The visible view with that id name or that text, topmost window first; null if there is none. */
    fun find(target: String, roots: List<View> = windows()): View? {
        // Topmost window first. Within one window an id match wins over exact text, and exact text
        // over contained text.
        for (root in roots.asReversed()) {
            val views = views(root)
            views.firstOrNull { idName(it) == target }?.let { return it }
            views.firstOrNull { it is TextView && it.text?.toString() == target }?.let { return it }
            views.firstOrNull { it is TextView && it.text?.toString()?.contains(target) == true }?.let { return it }
        }
        return null
    }

    fun text(target: String): String? = (find(target) as? TextView)?.text?.toString()

    /**
     * Taps the view (or the link inside a text) named by id or visible text, as a finger does: the
     * view or its nearest clickable ancestor takes it, else the topmost clickable view under the
     * view's centre in that window; a disabled one takes it and does nothing.
     */
    fun tap(target: String): AppDriver {
        val view = find(target, touchable()) ?: throw IllegalStateException("nothing on screen is \"$target\"")
        guard {
            val text = (view as? TextView)?.text
            val link = (text as? Spanned)?.let { spanned ->
                val at = spanned.toString().indexOf(target)
                // A link is looked for only when the target appears in the text and is not the
                // view's id name. The span must cover the target's first occurrence.
                if (at < 0 || idName(view) == target) null
                else spanned.getSpans(at, at + target.length, ClickableSpan::class.java).firstOrNull()
            }
            when {
                link != null -> link.onClick(view)
                else -> {
                    var v: View? = view
                    // The nearest clickable ancestor takes the tap, as touch events bubble up.
                    while (v != null && !v.isClickable) v = v.parent as? View
                    val hit = v ?: under(view)
                    // A disabled view swallows the tap without acting.
                    if (hit?.isEnabled == true) hit.performClick()
                }
            }
        }
        return settle()
    }

    // the topmost clickable view of the window under the view's centre
    private fun under(view: View): View? {
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val x = at[0] + view.width / 2
        val y = at[1] + view.height / 2
        // Later in the walk means drawn later, so the last match is the topmost.
        return views(view.rootView).lastOrNull {
            it.getLocationInWindow(at)
            // Bounds are half-open: the right and bottom edges belong to the next view.
            it.isClickable && x >= at[0] && x < at[0] + it.width && y >= at[1] && y < at[1] + it.height
        }
    }

    fun type(target: String, text: String): AppDriver {
        val view = find(target, touchable()) as? EditText ?: throw IllegalStateException("no text field \"$target\"")
        guard {
            // Focus comes first, so listeners that depend on focus see the new text.
            view.requestFocus()
            view.setText(text)
        }
        return settle()
    }

    /**
     * Presses the soft keyboard's action key in the text field: the editor action its imeOptions
     * name, or, when they name none, the Enter key.
     */
    fun enter(target: String): AppDriver {
        val view = find(target, touchable()) as? EditText ?: throw IllegalStateException("no text field \"$target\"")
        guard {
            view.requestFocus()
            // Only the action bits of imeOptions, without flags such as IME_FLAG_NO_EXTRACT_UI.
            val action = view.imeOptions and EditorInfo.IME_MASK_ACTION
            if (action != EditorInfo.IME_ACTION_UNSPECIFIED && action != EditorInfo.IME_ACTION_NONE) {
                view.onEditorAction(action)
            } else {
                val now = SystemClock.uptimeMillis()
                view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0))
                view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0))
            }
        }
        return settle()
    }

    /** Turns the phone: the top activity is destroyed and made again from its saved state, as on rotation. */
    fun rotate(): AppDriver {
        guard { stack.last().recreate() }
        return settle()
    }

    /** Back goes to the topmost window: a dialog or popup when one shows, else the activity. */
    fun back(): AppDriver {
        guard {
            val top = windows().lastOrNull()
            val current = activity
            val now = SystemClock.uptimeMillis()
            val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)
            val up = KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0)
            // The activity gets Back when its own window is on top or nothing shows. Otherwise the
            // top dialog's or popup's root gets it.
            if (top == null || current == null || top === current.window.decorView) {
                current?.dispatchKeyEvent(down)
                current?.dispatchKeyEvent(up)
            } else {
                top.dispatchKeyEvent(down)
                top.dispatchKeyEvent(up)
            }
        }
        return settle()
    }

    /** Each visible view of each window: class, id name, text and its checked/selected/enabled state. */
    fun screen(): String {
        val sb = StringBuilder()
        // Nothing is listed after the app exits or before any activity starts.
        if (exited || stack.isEmpty()) return "(the app is not running)\n"
        sb.append("activity: ").append(activity?.javaClass?.simpleName).append('\n')
        windows().forEachIndexed { i, root ->
            sb.append("window ").append(i).append(if (root === activity?.window?.decorView) " (activity)" else " (dialog/popup)").append('\n')
            val top = root.rootView
            for (v in views(root)) {
                val id = idName(v)
                val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
                if (id == null && text == null && !v.isClickable) continue
                var depth = 0
                var p = v.parent
                // The depth counts the ancestors below the window's root and sets the indent.
                while (p is View && p !== top) { depth++; p = (p as View).parent }
                sb.append("  ".repeat(depth + 1)).append(v.javaClass.simpleName)
                if (id != null) sb.append(" #").append(id)
                if (text != null) sb.append(" \"").append(text.replace("\n", "\\n")).append('"')
                if (v is Checkable) sb.append(if (v.isChecked) " [checked]" else " [unchecked]")
                if (v.isSelected) sb.append(" [selected]")
                if (!v.isEnabled) sb.append(" [disabled]")
                sb.append('\n')
            }
        }
        lastToast()?.let { sb.append("last toast: ").append(it).append('\n') }
        return sb.toString()
    }

    /** The text of the app's latest toast, a plain one or one with a view of its own (utilcode's ToastUtils). */
    fun lastToast(): String? {
        val toast = ShadowToast.getLatestToast() ?: return null
        // For a toast with its own view, the first TextView in depth-first order supplies the
        // text.
        fun text(v: View?): String? = (v as? TextView)?.text?.toString()
            ?: (v as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { text(group.getChildAt(it)) } }
        // A plain toast's text is used first.
        return ShadowToast.getTextOfLatestToast() ?: text(toast.view)
    }

    /** Draws the windows, bottom to top, into a PNG (needs the native graphics mode). */
    fun shot(file: File) {
        val roots = windows()
        val base = roots.firstOrNull() ?: return
        // Each side is at least 1, since createBitmap rejects a zero size.
        val bitmap = Bitmap.createBitmap(maxOf(base.width, 1), maxOf(base.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots) {
            val at = IntArray(2)
            // Each window is drawn at its own screen offset, so popups land where they show.
            root.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** The length of every media source: the host decodes nothing. */
        const val MEDIA_LENGTH_MS = 60000

        // what a window's frame runs to lay it out
        private val traversal = Class.forName("android.view.ViewRootImpl").getDeclaredMethod("doTraversal").apply { isAccessible = true }
    }
}
