/*
 * Shows the audio download records stored in a local xUtils database in a RecyclerView, and keeps
 * each row current from EventBus download events. Once storage permission is granted, onCreate
 * loads the rows whose state is 1, 2 or 3, turns each into a string map and hands the list to
 * AudioDownloadAdapter2. The selectItems map ties the adapter's selection callbacks, the edit-mode
 * buttons and deleteSelected together. Deleting asks AudioDownLoadService to remove the selected
 * ids, deletes their database rows, then removes the adapter rows by position. Every exit from
 * edit mode clears selectItems and hides the delete bar.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter3.AudioDownloadAdapter2
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.audio.service.AudioDownLoadService
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.AudioDownLoadEvent
import com.priritro.mobile.language.base.listener.TextIntListener
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.DbManager
import org.xutils.x

@SuppressLint("WrongConstant")
class DownLoadingActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    companion object {
        /**
         * A null context is ignored; otherwise the screen is opened with a plain intent that
         * carries no extras.
         */
        fun start(mContext: Context?) {
            if (mContext == null) {
                return
            }
            val intent = Intent(mContext, DownLoadingActivity::class.java)
            mContext.startActivity(intent)
        }
    }

    /**
     * 数据
     */
    private var adapter: AudioDownloadAdapter2? = null
    /**
     * Maps each selected audio id to its adapter position; the keys drive the service and database
     * deletes, and the values are the positions handed to removeItems.
     */
    private var selectItems: HashMap<String, Int> = hashMapOf()
    /**
     * Created lazily by getDbManager, so it should be read through that method rather than
     * directly.
     */
    private var dbManager: DbManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_downloading)
        // Paired with the unregister in onDestroy so the bus does not keep a reference to a
        // destroyed activity.
        EventBus.getDefault().register(this)
        initClickListeners()

        GeneralUtils.applyExternalStoragePower(
            "需要授权存储空间权限，以存放下载的文件以及读取当前应用已下载的文件"
        ) {
            // Records load only inside the permission callback, so if it never runs the adapter
            // stays null and the toggle and back handling below fall back to their plain paths.
            loadRecords()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    // Called when an AudioDownLoadEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AudioDownLoadEvent) {
        // Events that arrive before loadRecords has created the adapter are dropped.
        adapter?.updateDownloadState(event)
    }


    private fun initClickListeners() {
        findViewById<View>(R.id.backRl).setOnClickListener(this)
        findViewById<View>(R.id.fl_btn).setOnClickListener(this)
        findViewById<View>(R.id.tv_all_select).setOnClickListener(this)
        findViewById<View>(R.id.tv_delete).setOnClickListener(this)
        // Delete starts disabled; updateActionButtons enables it only while selectItems is
        // non-empty.
        findViewById<View>(R.id.tv_delete).isEnabled = false
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backRl -> finish()

            R.id.fl_btn -> {
                // The elvis binds tighter than the comparison, so a null adapter counts as zero
                // rows and the toggle does nothing.
                if (adapter?.getItemCount() ?: 0 < 1) {
                    return
                }
                val tv: TextView = findViewById(R.id.tv_ok)
                // The visibility of tv_ok serves as the edit-mode flag: visible means the list is
                // being edited.
                if (tv.visibility == View.VISIBLE) {
                    tv.visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
                    // The second argument is evaluated before the clear below, so it reports
                    // whether anything had been selected.
                    adapter?.setEditMode(false, selectItems.isEmpty())
                    selectItems.clear()
                    setEditMode(false)
                } else {
                    tv.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_delete).visibility = View.GONE
                    adapter?.setEditMode(true, selectItems.isEmpty())
                    selectItems.clear()
                    setEditMode(true)
                }
                // selectItems is empty at this point, so delete is disabled and the select-all
                // label is reset.
                updateActionButtons()
            }

            R.id.tv_all_select -> {
                // The label text doubles as state: while it reads select-all, every row is checked
                // with "1" and copied into selectItems through fillSelectItems; otherwise rows are
                // unchecked with "" and the map is cleared.
                if (findViewById<TextView>(R.id.tv_all_select).text.toString() == "全选") {
                    adapter?.setAllItemsChecked("1")
                    adapter?.fillSelectItems(selectItems)
                } else {
                    adapter?.setAllItemsChecked("")
                    selectItems.clear()
                }
                updateActionButtons()
            }

            R.id.tv_delete -> {
                // deleteSelected runs only from the dialog's confirm callback.
                DoubleChoiceDialogFragment(
                    {
                        deleteSelected()
                    },
                    "确定删除选中的任务?",
                    "确定"
                ).show(this.supportFragmentManager, "MyCollection")
            }
        }
    }


    override fun onBackPressed() {

        if (adapter != null) {
            // While editing, back only leaves edit mode, using the same steps as the fl_btn toggle
            // but without refreshing the buttons; otherwise the activity closes normally.
            if (findViewById<TextView>(R.id.tv_ok).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.tv_ok).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
                adapter?.setEditMode(false, selectItems.isEmpty())
                selectItems.clear()
                setEditMode(false)
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * 刷新操作按钮
     */
    private fun updateActionButtons() {

        // 有选中项时才可删除
        findViewById<TextView>(R.id.tv_delete).isEnabled = selectItems.isNotEmpty()

        //全选
        if (adapter?.isFooterPosition(selectItems.size) == true) {
            findViewById<TextView>(R.id.tv_all_select).text = "取消全选"
        } else {
            findViewById<TextView>(R.id.tv_all_select).text = "全选"
        }
    }

    /**
     * 加载记录
     */
    private fun loadRecords() {

        // 下载过的数据从数据库读取
        val dbListRecords = getDbManager()
            .selector(AudioDownloadInfo::class.java)
            .where("state", "in", arrayOf("1", "2", "3"))
            .findAll()

        // With no rows, showRecords is never called, so the adapter stays null and the list stays
        // empty.
        if (dbListRecords == null || dbListRecords.isEmpty()) {
            LogUtils.e("没数据")
            return
        }

        val mList: ArrayList<HashMap<String, String>> = ArrayList()
        // Each record becomes a string map under the keys the adapter reads; languageId is stored
        // under parentId.
        dbListRecords.mapTo(mList) {
            val map = hashMapOf(
                "parentId" to it.languageId,
                "coverPath" to it.coverPath,
                "audioId" to it.audioId,
                "audioName" to it.audioName,
                "localCoverPath" to it.localCoverPath,
                "audioPath" to it.audioPath,
                "localAudioPath" to it.localAudioPath,
                "courseName" to it.courseName,
                "hours" to it.hours,
                "state" to it.state
            )
            // fileSize is added only when the local path is non-empty and the file exists;
            // otherwise the key is absent.
            if (!TextUtils.isEmpty(it.localAudioPath)) {
                val file = File(it.localAudioPath)
                if (file.exists()) {
                    map["fileSize"] = file.length().toString()
                }
            }
            map
        }
        showRecords(mList)
    }

    private fun showRecords(records: ArrayList<HashMap<String, String>>) {
        // The first call builds the adapter and wires its listeners; later calls only replace the
        // data.
        if (adapter == null) {
            findViewById<RecyclerView>(R.id.rcv).setHasFixedSize(true)
            adapter = AudioDownloadAdapter2(
                context = this,
                list = records
            )
            adapter?.setSelectListener(object : TextIntListener {
                override fun onTextPair(id: String, name: String, position: Int) {
                    // A name of "1" means the row was checked and records its position; any other
                    // value drops the id.
                    if (name == "1") {
                        selectItems[id] = position
                    } else {
                        selectItems.remove(id)
                    }
                    updateActionButtons()
                }
            })
            adapter?.setDownloadListener(object : TextIntListener {
                override fun onTextPair(id: String, name: String, position: Int) {
                    // A row's own delete replaces any existing selection with just that row, so
                    // confirming removes only it.
                    selectItems.clear()
                    selectItems[id] = position
                    DoubleChoiceDialogFragment(
                        {
                            deleteSelected()
                        },
                        "确定删除当前选中的任务?",
                        "确定"
                    ).show(supportFragmentManager, "MyCollection")
                }
            })
            findViewById<RecyclerView>(R.id.rcv).adapter = adapter
            findViewById<RecyclerView>(R.id.rcv).layoutManager = LinearLayoutManager(this)
        } else {
            adapter?.setData(records)
        }
    }


    private fun setEditMode(isOpen: Boolean) {
        // Any running animation is cleared before the opposite one starts, so quick toggles do not
        // stack.
        findViewById<LinearLayout>(R.id.ll_to_delete).clearAnimation()
        if (isOpen) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in)
            findViewById<LinearLayout>(R.id.ll_to_delete).startAnimation(animation)
            findViewById<LinearLayout>(R.id.ll_to_delete).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_ok).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_delete).visibility = View.GONE
        } else {
            val animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out)
            findViewById<LinearLayout>(R.id.ll_to_delete).startAnimation(animation)
            findViewById<LinearLayout>(R.id.ll_to_delete).visibility = View.GONE
            findViewById<TextView>(R.id.tv_ok).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
        }
    }

    /**
     * 删除下载
     */
    private fun deleteSelected() {
        // 取消后台服务
        val ids = selectItems.keys.toTypedArray()
        val intent = Intent(this, AudioDownLoadService::class.java)
        // The selected ids go to the service as a String array under its id key, with removeAction
        // telling it to remove them.
        intent.putExtra(AudioDownLoadService.idListKey, ids)
        intent.action = AudioDownLoadService.removeAction
        GeneralUtils.startService(this, intent)

        // Positions are copied into a new list before selectItems is cleared below.
        val indexList = selectItems.values.toMutableList()

        //删记录
        selectItems.keys.forEach {
            // Each selected audio id is used as the primary key for the database delete.
            getDbManager().deleteById(AudioDownloadInfo::class.java, it)
        }
        // 刷新列表
        adapter?.removeItems(indexList)
        // Passing true for the second argument follows the removal, since the selection is now
        // gone.
        adapter?.setEditMode(false, true)
        selectItems.clear()
        setEditMode(false)

        ToastUtil.showShort("记录已删除")
    }


    /**
     * One DbManager is kept per activity, built with the download database config on first use.
     */
    private fun getDbManager(): DbManager {
        if (dbManager == null) {
            dbManager = x.getDb(GlobalUtil.getDownLoadDaoConfig())
        }
        return dbManager!!
    }

}
