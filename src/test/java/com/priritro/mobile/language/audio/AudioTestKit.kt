package com.priritro.mobile.language.audio

import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.fragment2.HomeFragment
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.utils.GlobalUtil
import org.robolectric.Shadows.shadowOf
import org.xutils.x
import java.io.File

/** Shared steps of the audio and download tests: storage granted, no downloads yet, download rows, taps inside a list row. */
object AudioTestKit {
    const val TRACK = "http://203.0.113.10:8080/files/media/track.mp3"
    const val COVER = "http://203.0.113.10:8080/files/img/cover.png"

    /**
     * Each test starts with storage granted, an empty download table and no download folder, so
     * records and files from an earlier test cannot leak in.
     */
    fun driver(): AppDriver = AppDriver().also {
        shadowOf(it.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        x.getDb(GlobalUtil.getDownLoadDaoConfig()).delete(AudioDownloadInfo::class.java)
        File(GlobalUtil.MY_DOWNLOAD_PATH).deleteRecursively()
    }

    /** A download record as the download service leaves it; a finished one gets its mp3 in the course folder. */
    fun seed(audioId: String, audioName: String, courseId: String, courseName: String, state: String): AudioDownloadInfo {
        val info = AudioDownloadInfo(audioId, courseName, COVER, "5", TRACK, audioName, courseId, state)
        // State "4" is the finished state. It needs a real file in the course folder, here 2048
        // zero bytes, and that file's path on the record.
        if (state == "4") {
            val file = File(GlobalUtil.MY_DOWNLOAD_PATH + courseId, "$audioName.mp3")
            file.parentFile!!.mkdirs()
            file.writeBytes(ByteArray(2048))
            info.localAudioPath = file.absolutePath
        }
        x.getDb(GlobalUtil.getDownLoadDaoConfig()).saveOrUpdate(info)
        return info
    }

    /** Launches the app, accepts the agreement and opens the audio tab of IndexActivity. */
    fun openAudioTab(): Pair<AppDriver, HomeFragment> {
        val driver = AppDriver().start()
        // the agreement and the permission note show on the first launch only
        if (driver.find("同意") != null) driver.tap("同意")
        if (driver.find("我知道了") != null) driver.tap("我知道了")
        // The screen dump becomes the failure message when IndexActivity never appears.
        check(driver.waitUntil { driver.activity is IndexActivity }) { driver.screen() }
        driver.tap("ll_audio")
        // first() throws if the audio tab has not added its HomeFragment.
        val home = (driver.activity as IndexActivity).supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        return driver to home
    }

    /** The list row that shows the text. */
    fun row(driver: AppDriver, text: String): View {
        var v: View = driver.find(text) ?: throw IllegalStateException("no row \"$text\"\n" + driver.screen())
        // The text must sit inside a RecyclerView row. The climb stops at the view whose parent is
        // the list, and that view is the row.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    fun tapInRow(driver: AppDriver, text: String, id: Int) {
        // The id must exist in that row. settle lets whatever the click starts, a screen or a
        // service, come up before the caller checks it.
        row(driver, text).findViewById<View>(id).performClick()
        driver.settle()
    }

    /** The texts of the views with that id in the list's rows, top to bottom. */
    fun texts(list: RecyclerView, id: Int): List<String> =
        (0 until list.childCount).mapNotNull { (list.getChildAt(it).findViewById<View>(id) as? android.widget.TextView)?.text?.toString() }
}
