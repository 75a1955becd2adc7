/*
 * Exercises custom views both alone and over a running app. It covers CircularImageView's sizing,
 * drawing and gray mode, the load-more footer's pull text, and PageLoadingView's error state and
 * reload listener. It also checks that the agreement dialog and the phone-code popup can be
 * reused. Views that need no screen are built from the app context and measured, laid out or drawn
 * by hand.
 */
package com.priritro.mobile.language.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.R
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class WidgetTest {

    /**
     * True only when the view and every View ancestor up the parent chain are VISIBLE, so a child
     * inside a hidden container counts as hidden.
     */
    private fun shown(v: View) = generateSequence(v) { it.parent as? View }.all { it.visibility == View.VISIBLE }

    @Test
    fun circularImageKeepsItsSizeDrawsTheWholeShapeAndTurnsGrayAndBack() {
        val view = CircularImageView(AppDriver().app)
        val exact = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        val wrap = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST)
        view.measure(exact, exact)
        // After one exact 100-pixel pass come three AT_MOST 300 passes; the size must stay at 100
        // by 102 rather than grow toward the limit or drift from pass to pass.
        repeat(3) { view.measure(wrap, wrap) }
        assertEquals(100, view.measuredWidth)
        assertEquals(102, view.measuredHeight)

        // a 10 px circle is drawn whole into its 10 px picture, which is then stretched over the view
        val circle = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.RED); setSize(10, 10) }
        view.setImageDrawable(circle)
        view.layout(0, 0, 100, 102)
        // paint is private, so it is read by reflection to see the color filter that gray mode
        // sets.
        val paint = CircularImageView::class.java.getDeclaredField("paint").apply { isAccessible = true }
        // Each call draws into a fresh 100 × 102 bitmap, matching the layout, so every call is a
        // full draw.
        fun draw() = view.draw(Canvas(Bitmap.createBitmap(100, 102, Bitmap.Config.ARGB_8888)))
        draw()
        // The drawable keeps its own 10 × 10 bounds instead of being resized to the view.
        assertEquals(Rect(0, 0, 10, 10), circle.bounds)
        view.setGray(true)
        draw()
        assertNotNull((paint.get(view) as Paint).colorFilter)
        view.setGray(false)
        draw()
        // Turning gray off removes the filter rather than leaving a neutral one in place.
        assertNull((paint.get(view) as Paint).colorFilter)
    }

    @Test
    fun loadingPagesAndLoadMoreFooterShowTheRightState() {
        val app = AppDriver().app
        val footer = MBottomLoaderView(app)
        // A pull fraction of 0.5 shows the pull prompt and 1.5 the release prompt.
        footer.onPullingUp(0.5f, 100f, 100f)
        assertEquals("上拉加载...", footer.findViewById<TextView>(R.id.m_item_tv_title).text)
        footer.onPullingUp(1.5f, 100f, 100f)
        assertEquals("释放加载...", footer.findViewById<TextView>(R.id.m_item_tv_title).text)

        // an error after the empty view hides it; reload still answers after stopLoading
        var reloads = 0
        val page = PageLoadingView(app)
        page.setOnReLoadClickListener { reloads-- }
        page.showNoContentView(true, -1, "暂无")
        page.stopLoading()
        // Setting the error after the empty view and stopLoading must show the error view and hide
        // the empty one.
        page.setNetLoadError()
        assertTrue(shown(page.findViewById(R.id.load_error)))
        assertFalse(shown(page.findViewById(R.id.no_text_view)))
        page.setOnReLoadClickListener { reloads++ }
        page.findViewById<View>(R.id.load_error).performClick()
        assertEquals(1, reloads)
    }

    @Test
    fun dialogsAndPopupsCloseAndCountAgain() {
        SPUtils.getInstance().put("agreeToTheAgreement", true)
        val driver = AppDriver().start()
        assertTrue(driver.waitUntil { driver.activity is IndexActivity })
        val activity = driver.activity as IndexActivity

        // a cancelable agreement dialog closed with Back leaves the fragment manager
        UserAgreementTipsDialog.getInstance(true, "温馨提示").show(activity.supportFragmentManager, "tips")
        driver.settle().back()
        // Back dismisses the cancelable dialog and removes its fragment, so the tag no longer
        // resolves.
        assertNull(activity.supportFragmentManager.findFragmentByTag("tips"))

        // the code popup shown again counts down again
        val popup = PhoneCodeInputPopupWind(activity)
        popup.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        popup.dismiss()
        popup.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        popup.toGetCode()
        // About a second after the code request on the second showing, the label reads 59s, so a
        // dismissed and reshown popup still counts down.
        driver.wait(1100)
        assertEquals("59s重新发送", popup.contentView.findViewById<TextView>(R.id.tv_get_code).text)
        popup.dismiss()
    }
}
