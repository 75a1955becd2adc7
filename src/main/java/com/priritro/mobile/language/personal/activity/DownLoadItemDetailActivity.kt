/*
 * Shows the completed audio downloads for one language ID, read from the xUtils download database,
 * and lets the user delete them as database rows and as .mp3 files. onCreate reads the intent
 * extras and binds clicks, then builds the list from the callback passed to the storage-permission
 * helper. selectItems maps each checked item's ID to its adapter position; the adapter callbacks,
 * select-all, back handling and deleteSelected all read or reset it. Edit mode is tracked by
 * tv_ok's visibility, and it is toggled from fl_btn, back presses and deletion. After a deletion,
 * a DLDeleteUpdateEvent is posted on EventBus.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter3.AudioListAdapter
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.DLDeleteUpdateEvent
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import org.greenrobot.eventbus.EventBus
import org.xutils.DbManager
import org.xutils.x
import java.io.File

@SuppressLint("WrongConstant")
class DownLoadItemDetailActivity : BaseWhiteStatusBarActivity() , View.OnClickListener {

    companion object ActivityLauncher {

        /**
         * Puts languageId and courseName into the intent under the keys that readIntentExtras
         * reads back; with a null context nothing starts.
         */
        fun start(context: Context?,languageId:String,courseName:String){

            if (context == null) return

            val targetIntent = Intent(context,DownLoadItemDetailActivity::class.java)
            targetIntent.putExtra("languageId",languageId)
            targetIntent.putExtra("courseName",courseName)
            context.startActivity(targetIntent)

        }
    }

    /**
     * Filled on first use by db() and reused after that.
     */
    private var dbManager: DbManager? = null

    private var languageId: String = ""
    private var courseName: String = ""

    /**
     * Stays null until loadDownloadedItems finds at least one row, so every use guards against
     * null.
     */
    private var adapter: AudioListAdapter? = null

    /** 选中项 **/
    private val selectItems: HashMap<String, Int> = HashMap()

    /**
     * 删除选中项
     */
    private fun deleteSelected() {
        // Each ID loses its database row first; the file for it is then found through the adapter
        // position stored for that ID.
        for (id in selectItems.keys) {
            this.db().deleteById(AudioDownloadInfo::class.java, id)
            try {
                // This must run before removeItems below, since it reads names by positions that
                // are only valid until the rows are removed.
                val audioName = adapter?.getAudioName(selectItems[id])
                // For example, languageId "en" and audioName "Lesson1" give MY_DOWNLOAD_PATH +
                // "en/Lesson1.mp3". A failure here is logged and the loop moves on to the next ID.
                val path = GlobalUtil.MY_DOWNLOAD_PATH + languageId + "/" + audioName + ".mp3"
                val file = File(path)
                file.delete()
            } catch (e: Exception) {
                LogUtils.e("移除下载出错:" + e)
            }
        }

        // The stored positions are handed to the adapter so it can drop the matching rows. After
        // that, edit mode is closed and the selection is emptied.
        val values: MutableList<Int> = selectItems.values.toMutableList()
        adapter?.removeItems(values)
        adapter?.setEditMode(false, true)
        selectItems.clear()
        this.setEditMode(false)
        ToastUtil.showShort("记录已删除")

        EventBus.getDefault().post(DLDeleteUpdateEvent())
    }

    /**
     * Creates the DbManager from GlobalUtil.downLoadDaoConfig on the first call and returns the
     * cached one after that.
     */
    private fun db(): DbManager {
        if (dbManager == null) {
            dbManager = x.getDb(GlobalUtil.downLoadDaoConfig)
        }
        return dbManager!!
    }

    private fun readIntentExtras() {

        // A missing extra becomes "", so later string building never sees null.
        languageId = this.intent?.getStringExtra("languageId")?:""
        courseName = this.intent?.getStringExtra("courseName")?:""

        findViewById<TextView>(R.id.titleTt).text = courseName
    }

    private fun updateActionButtons() {
        findViewById<TextView>(R.id.tv_delete).isEnabled = selectItems.isNotEmpty()
        // Whether the label reads "cancel all" or "select all" depends on the adapter's
        // isFooterPosition check of the selected count. The tv_all_select click handler decides
        // its action by comparing against this label text.
        if (adapter != null && adapter!!.isFooterPosition(selectItems.size)) findViewById<TextView>(R.id.tv_all_select).text = "取消全选"
        else findViewById<TextView>(R.id.tv_all_select).text = "全选"
    }

    private fun loadDownloadedItems() {
        // Only rows whose languageId matches and whose state is "4" are loaded, sorted by
        // audioName.
        val result = db()
            .selector(AudioDownloadInfo::class.java)
            .where("languageId", "=", languageId)
            .and("state", "=", "4")
            .orderBy("audioName")
            .findAll()

        // With no matching rows, the screen closes after a toast, and the adapter is never
        // created.
        if (result == null || result.isEmpty()) {
            ToastUtil.showShort("没有下载的数据")
            finish()
            return
        }
        val datas = ArrayList<HashMap<String, String>>()
        for (download in result) {
            val map = HashMap<String, String>()

            val localAudioPath = download.getLocalAudioPath()
            map["parentId"] = download.getLanguageId()
            map["coverPath"] = download.getCoverPath()
            map["audioId"] = download.getAudioId()
            map["audioName"] = download.getAudioName()
            // A null local cover path is stored as "".
            map["localCoverPath"] = download.getLocalCoverPath() ?: ""
            map["audioPath"] = download.getAudioPath()
            map["localAudioPath"] = localAudioPath

            // The "fileSize" key is set only when the local file exists, so the adapter may find
            // it absent.
            if (!TextUtils.isEmpty(localAudioPath)) {
                val file = File(localAudioPath)
                if (file.exists()) {
                    map["fileSize"] = file.length().toString()
                }
            }
            datas.add(map)
        }
        setupAdapter(datas)
    }

    private fun setupAdapter(datas: ArrayList<HashMap<String, String>>) {
        // The first call creates the adapter and wires its listeners; any later call only replaces
        // its data.
        if (adapter == null) {
            findViewById<RecyclerView>(R.id.rcv).setHasFixedSize(true)
            adapter = AudioListAdapter(this, datas)
            adapter?.setItemCheckListener(object : TextIntListener {
                override fun onTextPair(id: String, name: String, position: Int) {

                    // A name of "1" marks the item as checked and records its position; any other
                    // value unchecks it.
                    if ("1" == name) selectItems[id] = position
                    else selectItems.remove(id)
                    updateActionButtons()
                }
            })
            adapter?.setLongClickListener(object : TextIntListener {
                override fun onTextPair(id: String, name: String, position: Int) {
                    // A long press replaces the whole selection with this single item. If the
                    // dialog is confirmed, deleteSelected deletes just that item.
                    selectItems.clear()
                    selectItems[id] = position

                    DoubleChoiceDialogFragment(
                        itemClick = { deleteSelected() },
                        content = "确定删除当前选中的记录?",
                        okStr = "确定"
                    ).show(supportFragmentManager,"MyCollection")
                }
            })
            findViewById<RecyclerView>(R.id.rcv).adapter = adapter
            findViewById<RecyclerView>(R.id.rcv).layoutManager = LinearLayoutManager(this)
        } else {
            adapter!!.setData(datas)
        }
    }

    private fun bindClickListeners() {
        findViewById<FrameLayout>(R.id.backRl).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.fl_btn).setOnClickListener(this@DownLoadItemDetailActivity)
        findViewById<TextView>(R.id.tv_all_select).setOnClickListener(this@DownLoadItemDetailActivity)
        findViewById<TextView>(R.id.tv_delete).setOnClickListener(this@DownLoadItemDetailActivity)
        // Delete starts disabled and is enabled by updateActionButtons once something is selected.
        findViewById<TextView>(R.id.tv_delete).isEnabled = false
    }

    private fun setEditMode(enable: Boolean) {
        val anim: Animation
        val toDeleteLl = findViewById<LinearLayout>(R.id.ll_to_delete)
        // Clears any running animation first, so a fast toggle does not leave an old slide
        // animation on the bar.
        toDeleteLl.clearAnimation()
        if (enable) {
            anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in)
            toDeleteLl.startAnimation(anim)
            toDeleteLl.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_ok).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_delete).visibility = View.GONE
        } else {
            anim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out)
            toDeleteLl.startAnimation(anim)
            toDeleteLl.visibility = View.GONE
            findViewById<TextView>(R.id.tv_ok).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
        }
    }

    @SuppressLint("WrongConstant")
    override fun onBackPressed() {
        // While tv_ok is visible, back leaves edit mode and clears the selection instead of
        // closing the screen.
        if (adapter != null && findViewById<TextView>(R.id.tv_ok).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.tv_ok).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
            adapter!!.setEditMode(false, selectItems.isEmpty())
            selectItems.clear()
            this.setEditMode(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // This calls super directly, so it skips the edit-mode handling in onBackPressed.
            R.id.backRl -> super.onBackPressed()
            // Edit mode can be toggled only when the adapter holds at least one item. Either way
            // the selection is cleared before the buttons are refreshed.
            R.id.fl_btn -> if (adapter != null && adapter!!.itemCount >= 1) {
                if (findViewById<TextView>(R.id.tv_ok).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.tv_ok).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
                    adapter!!.setEditMode(false, selectItems.isEmpty())
                    selectItems.clear()
                    this.setEditMode(false)
                } else {
                    findViewById<TextView>(R.id.tv_ok).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_delete).visibility = View.GONE
                    adapter!!.setEditMode(true, selectItems.isEmpty())
                    selectItems.clear()
                    this.setEditMode(true)
                }
                updateActionButtons()
            }
            R.id.tv_all_select -> {
                // The current label text picks the action. Selecting all fills selectItems from
                // the adapter, and cancelling empties it.
                if (findViewById<TextView>(R.id.tv_all_select).text.toString() == "全选") {
                    adapter?.setAllCheck("1")
                    adapter?.fillSelectItems(selectItems)
                } else {
                    adapter?.setAllCheck("")
                    selectItems.clear()
                }
                updateActionButtons()
            }
            R.id.tv_delete -> {
                // Confirming the dialog deletes everything in selectItems.
                DoubleChoiceDialogFragment(
                    itemClick = { deleteSelected() },
                    content = "确定删除选中的记录?",
                    okStr = "确定"
                ).show(supportFragmentManager,"MyCollection")

            }
            else -> {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_download_item_detail)
        readIntentExtras()
        bindClickListeners()

        // The list is built only inside this callback, after the storage-permission request made
        // with this rationale text.
        GeneralUtils.applyExternalStoragePower("需要授权存储空间权限，以存放下载的文件以及读取当前应用已下载的文件"){ loadDownloadedItems() }
    }
}
