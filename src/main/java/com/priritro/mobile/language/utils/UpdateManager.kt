/*
 * Drives an in-app upgrade. On construction with a context, it derives a local APK path, then
 * checkUpdateInfo chooses between prompting, installing an already downloaded file, or reshowing
 * the progress dialog. Confirming the prompt starts an xUtils download whose callbacks show and
 * update a progress dialog and, on success, pass the file to installApk. installApk checks or
 * requests the install-packages permission before install launches the system installer and ends
 * the process. httpHandler marks a running download, and together with the file on disk it decides
 * which branch each call takes.
 */
package com.priritro.mobile.language.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.blankj.utilcode.util.PermissionUtils
import com.priritro.mobile.language.base.MyApplication
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.view.DownloadDialogFragment

import java.io.File

import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x

/**
 * mContext must be an AppCompatActivity for any dialog to show, because every dialog path casts
 * it; upgradeType 0 gives a skippable prompt, and any other value, null included, gives a forced
 * one.
 */
class UpdateManager(private var mContext: Context?,
                    private var downloadUrl: String?,
                    private var updateMsg: String?,
                    private var upgradeType: Int?) {

    /**
     * Assigned only in init when a context is present; the download, the check and the install all
     * read it, so calling checkUpdateInfo on an instance built with a null context throws.
     */
    private lateinit var savePath: String
    var downLoadDialog: DownloadDialogFragment? = null

    /**
     * Non-null while a download request is live; onSuccess and onError reset it so a later
     * checkUpdateInfo can take the install or prompt branch again.
     */
    private var httpHandler: Callback.Cancelable? = null

    init {
        if (mContext != null) {
            if (TextUtils.isEmpty(updateMsg))
                updateMsg = "发现新版本,请点击下载"
            // With versionName 2.1 and versionCode 21 the path ends in 2.1_21.apk under
            // APK_DOWNLOAD_PATH; the name comes from the installed package, not from the download
            // URL.
            val packageInfo = MyApplication.getInstance().packageManager.getPackageInfo(mContext?.packageName ?: "", 0)
            savePath = GlobalUtil.APK_DOWNLOAD_PATH + "${packageInfo.versionName}_${packageInfo.versionCode}" + ".apk"

            // Runs the check at once, so constructing the object is enough to show the prompt or
            // start installing.
            checkUpdateInfo()
        }
    }

    private fun downloadApk() {

        // A second call while downloading reuses the running request and only shows its dialog
        // again.
        if (httpHandler == null) {
            val params = RequestParams(downloadUrl)
            params.saveFilePath = savePath
            params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
            params.connectTimeout = 30 * 1000

            httpHandler = x.http().get(params, object : Callback.ProgressCallback<File> {
                override fun onSuccess(file: File) {
                    // Install comes first; when it runs at once it ends the process, so the two
                    // lines after it only take effect while installApk waits on a permission
                    // answer.
                    installApk()
                    httpHandler = null
                    downLoadDialog?.dismiss()
                }

                override fun onCancelled(e: Callback.CancelledException) {
                    //当调用httpHandler.cancel()后会回调onCancelled
                    val file = File(savePath)
                    if (file.exists()) {
                        file.delete()
                    }
                }

                override fun onError(throwable: Throwable, isOnCallback: Boolean) {
                    //当网络请求异常或回调方法发生异常时会回调onError
                    ToastUtil.showShort("下载失败，请重试")
                    httpHandler = null
                    downLoadDialog?.dismiss()
                }

                override fun onFinished() {
                    //网络请求完成后会回调onFinished
                }

                override fun onWaiting() {
                    //等待请求时会回调onWaiting
                }

                override fun onStarted() {
                    //网络请求开始的时候回调
                    if (downLoadDialog == null) {
                        // Built once per manager; its button only hides the dialog while the
                        // download keeps running, and downloadApk or checkUpdateInfo can show it
                        // again.
                        downLoadDialog = DownloadDialogFragment(itemClick = {
                            downLoadDialog?.dismiss()
                        }, content = "下载中", okStr = "收起").apply {
                            this.setCancelAble(false)
                        }
                        downLoadDialog?.showNow((mContext as AppCompatActivity).supportFragmentManager, "UpdateManager")
                    }
                }

                override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {
                    //下载的时候不断回调的方法
                    downLoadDialog?.setProgress(total, current)
                }

            })

        } else if (mContext is AppCompatActivity) {
            downLoadDialog?.show((mContext as AppCompatActivity).supportFragmentManager, "UpdateManager")
        }
    }

    /**
     * 安装apk
     * @param file
     */
    private fun install(file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FileProvider 适配
            val apkUri = FileProvider.getUriForFile(mContext!!, "com.priritro.mobile.language.FileProvider", file)
            val install = Intent(Intent.ACTION_VIEW)
            install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            install.setDataAndType(apkUri, "application/vnd.android.package-archive")
            mContext!!.startActivity(install)
        } else {
            // 7.0以下直接使用文件Uri
            val install = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(File(savePath)), "application/vnd.android.package-archive")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext!!.startActivity(install)
        }
        // Kills the current process once the installer activity has been started, so nothing after
        // this call runs.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * 安装apk
     */
    private fun installApk() {
        val apkFile = File(savePath)
        if (!apkFile.exists()) {
            if (mContext == null) return
        }
        //6.0及以上需要请求安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //是否有安装位置来源的权限
            if (PermissionUtils.isGranted(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                install(apkFile)
            } else {
                PermissionUtils.permission(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                        .callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                install(apkFile)
                            }

                            override fun onDenied() {
                                ToastUtil.showLong("没有安装应用权限!")
                            }
                        }).request()
            }
        } else {
            install(apkFile)
        }
    }

    /**
     * 不同类型的弹出框
     */
    private fun selectDialogType() {
        // Only 0 is optional; null or any other value falls to the forced branch.
        if (upgradeType == 0) {//普通更新 可跳过
            val doubleChoiceDialogFragment = DoubleChoiceDialogFragment(itemClick = {
                //更新
                downloadApk()
            }, content = updateMsg ?: "", okStr = "立即更新", title = "提示", cancelStr = "下次再说")
            doubleChoiceDialogFragment.isCancelable = true
            doubleChoiceDialogFragment.show((mContext as AppCompatActivity).supportFragmentManager, "UpdateManager1")
        } else {//强制更新 不可跳过
            val doubleChoiceDialogFragment = DoubleChoiceDialogFragment(itemClick = {
                //更新
                downloadApk()
            }, content = updateMsg ?: "", okStr = "立即更新", title = "提示")
            // Both cancel switches are off and no cancelStr is passed, so unlike the optional
            // prompt this one cannot be dismissed by back press or outside touch.
            doubleChoiceDialogFragment.isCancelable = false
            doubleChoiceDialogFragment.setCancelAble(false)
            doubleChoiceDialogFragment.setSingleDialog(true)
            doubleChoiceDialogFragment.show((mContext as AppCompatActivity).supportFragmentManager, "UpdateManager1")
        }
    }

    /**
     * 检测更新信息
     */
    fun checkUpdateInfo() {
        val file = File(savePath)
        // No task and no file prompts; no task with a file already on disk installs it without
        // downloading again; a running task only reshows the progress dialog.
        if (httpHandler == null && !file.exists()) {
            //没有下载任务且安装包不存在
            selectDialogType()
        } else if (httpHandler == null && file.exists()) {
            installApk()
        } else if (mContext is AppCompatActivity) {
            downLoadDialog?.show((mContext as AppCompatActivity).supportFragmentManager, "UpdateManager")
        }

    }
}
