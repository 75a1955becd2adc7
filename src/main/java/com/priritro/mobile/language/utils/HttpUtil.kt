/*
 * Wraps the xUtils HTTP client in helpers that start asynchronous GET and POST requests and pass
 * the outcome to an Android Handler as a Message, plus one helper that downloads a URL into a
 * file. Before each request, the helper sets the SSL socket factory from
 * CustomerSocketFactory.getDefaultSLLContext(), and most set a connect timeout and a cache age
 * before calling x.http(). The methods return at once, and the outcome arrives later on the
 * callback object passed to get or post. A successful body goes out as the message obj under the
 * caller's what code. A failure goes out as a "url=… error=…" string, either under what 0 or, in
 * the isSelfResult variants, under what -1 with arg1 0. The overloads differ only in these
 * reporting rules, the cache age and the timeout, so the parameter list alone decides which
 * behaviour a caller gets.
 */
package com.priritro.mobile.language.utils

import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import java.io.File
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x

/**
 * Holds no fields of its own, so calls do not share state here; the only thing they have in common
 * is the client that x.http() returns. Callers that pass RequestParams should know that the object
 * is changed in place: uri, socket factory, timeout and cache age are overwritten. Reusing the
 * same params later carries these settings along.
 */
object HttpUtil {
    //file download
    fun downFile(netUrl: String, savePath: String) {
        // TextUtils.isEmpty treats null and "" alike, so a missing URL or path returns before any
        // request is built, and no callback runs at all.
        if (TextUtils.isEmpty(netUrl) || TextUtils.isEmpty(savePath)) {
            return
        }
        val params = RequestParams(netUrl)
        // The response body is written to savePath, and the File handed to onSuccess refers to
        // that location.
        params.saveFilePath = savePath
        // With auto-rename off, the library keeps savePath as given instead of choosing a name
        // from the response, so callers can find the file at the exact path they passed.
        params.isAutoRename = false
        // This uses the same socket factory source as every other request in this object, so
        // downloads and API calls share one SSL setup.
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        // Neither a connect timeout nor a cache age is set here, so the library defaults apply.
        // The progress callbacks are empty, so callers get no progress updates.
        x.http().get(params, object : Callback.ProgressCallback<File> {
            override fun onWaiting() {}
            override fun onStarted() {}
            override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {}
            override fun onSuccess(result: File) {
                // A finished download is signalled only by this log line with the absolute path;
                // no Handler is told.
                LogUtils.e("文件缓存成功:" + result.absolutePath)
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {

            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Posts the caller's params to url and forwards the response body to handler as obj under
     * what. A failure arrives as what 0, so a caller that passes what 0 cannot tell success from
     * failure by the code alone and would have to inspect obj.
     */
    fun sendFileEncode(params: RequestParams, url: String, file: File?, handler: Handler?, what: Int) {
        // Replaces whatever URI params already carried, so the url argument always wins.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        // The connect timeout is in milliseconds; 10000 is ten seconds, the value most methods
        // here use.
        params.connectTimeout = 10000
        // A cache age of 0 gives the response no cache lifetime, unlike the overloads that keep
        // responses for 30 seconds.
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        // post returns immediately. Exactly one of onSuccess, onError or onCancelled is expected
        // to follow when the request ends, and then onFinished.
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    // Message.obtain takes a pooled Message and fills in target, what and obj.
                    // sendToTarget then queues it on the Looper thread of the handler, so the
                    // handler reads the body there, not on the network thread.
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Sets up the POST exactly as sendFileEncode does: same URI overwrite, socket factory,
     * 10-second connect timeout and cache age 0. A failure reaches handler as what 0 with the
     * url/error text.
     */
    fun sendFileEncodeAndResultDecode(params: RequestParams, url: String, file: File?, handler: Handler?, what: Int) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {

            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * get请求
     */
    fun sendGet(url: String, handler: Handler?) {
        // This two-argument sendGet fixes the codes: success is always what 1 and failure is
        // always what 0, so the receiving handler switches on those two values only.
        val params = RequestParams(url)
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        // 1000 * 30L is 30000 ms, a 30-second cache age; the L suffix makes the product a Long.
        params.cacheMaxAge = 1000 * 30L
        x.http().get(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    // The success code 1 is hard-wired here, so two calls of this overload cannot
                    // be told apart by what.
                    val msg = Message.obtain(handler, 1, result)
                    msg?.sendToTarget()
                }
            }

            // A failure keeps the shared format: what 0 and obj "url=<url> error=<message>".
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Unlike the two-argument sendGet, this one uses the caller's what on success and cache age 0.
     * Failures still come back as what 0. The four-argument overload with a Boolean adds the -1
     * reporting rule.
     */
    fun sendGetNotCache(url: String, handler: Handler?, what: Int) {
        val params = RequestParams(url)
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        // A cache age of 0 here is what separates this method from the sendGet overloads, which
        // use 30000 ms.
        params.cacheMaxAge = 0
        x.http().get(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Post请求
     */
    fun sendPost(params: RequestParams, url: String, handler: Handler?, what: Int) {
        // This sendPost keeps responses for 30 seconds and logs both the body and any error before
        // it notifies handler. Success goes out under what, failure under what 0.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        // 30000 ms of cache age, which matches the "保持30秒" note on the arg1 overload.
        params.cacheMaxAge = 1000 * 30L
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                // The whole response body is logged at info level, so large or sensitive replies
                // appear in full in the log.
                LogUtils.i(result)
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // Logs the url together with the exception's toString, which includes its class
                // name. Only ex.message goes into the string sent to the handler.
                LogUtils.e("HttpError:$url：$ex")
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * POST with cache age 0 and a 10-second connect timeout. The body goes out under what and a
     * failure under what 0; nothing is logged.
     */
    fun sendPostEncode(params: RequestParams, url: String, handler: Handler?, what: Int) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Same setup as the other encode POSTs with cache age 0. An error reaches handler as what 0
     * with the url/error text.
     */
    fun sendPostEncodeAndResultDecode(params: RequestParams, url: String, handler: Handler?, what: Int, arg1: Int) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {

            }

            // The failure message is the only one this overload sends to handler.
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Reports the same way as the four-argument sendPostEncode: body under what, errors under what
     * 0, cache age 0.
     */
    fun sendPostEncodeNoCache(params: RequestParams, url: String, handler: Handler?, what: Int) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * A fire-and-forget POST: both result callbacks are empty, so the caller learns nothing about
     * success or failure. It should not wait for a reply on any handler.
     */
    fun sendPostEncodeNoResponse(params: RequestParams, url: String) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {

            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {

            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * This is the only overload that accepts nullable params. If params is null, it returns before
     * any request, and no message of either kind is sent, so a handler waiting on what or 0 never
     * hears back.
     */
    fun sendPostNotCache(params: RequestParams?, url: String, handler: Handler?, what: Int) {
        if (params == null) {
            return
        }
        params.uri = url
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                // Logs the body at info level before forwarding it, as the cached sendPost does.
                LogUtils.i(result)
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // The error is logged with its class and message; the handler then gets the
                // shorter message-only text under what 0.
                LogUtils.e("HttpError:$url：$ex")
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Post请求，自己不处理返回结果
     */
    fun sendPostNotResponse(params: RequestParams, url: String) {
        // Following the doc comment, the caller does not handle the result: every callback is
        // empty, so success and failure are both silent.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {}
            override fun onError(ex: Throwable, isOnCallback: Boolean) {}
            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * A plain POST with cache age 0 and a 10-second connect timeout. A failure reaches handler as
     * what 0 with the url/error string.
     */
    fun sendResultDecode(params: RequestParams, url: String, handler: Handler?, what: Int) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {

            }

            // Uses the shared error format, so a handler can parse the url out of obj in the same
            // way as for the other methods.
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * get请求
     */
    fun sendGet(url: String, handler: Handler?, what: Int) {
        // This three-argument sendGet allows 20 seconds to connect, twice the usual 10, and keeps
        // responses cached for 30 seconds. Success uses the caller's what; failure uses 0.
        val params = RequestParams(url)
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        // 20000 ms is 20 seconds.
        params.connectTimeout = 20000
        params.cacheMaxAge = 1000 * 30L
        x.http().get(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                // Logs the body at info level before posting it to handler.
                LogUtils.i(result)
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // Logs the url and the exception before the what-0 message is sent.
                LogUtils.e("HttpError:$url：$ex")
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * 避免get请求缓存
     */
    fun sendGetNotCache(url: String, handler: Handler?, what: Int, isSelfResult: Boolean) {
        // If isSelfResult is false, a failure sends nothing to handler. If it is true, the failure
        // goes out as what -1 with arg1 0 and the url/error text, so -1 keeps it apart from the
        // what-0 errors of other overloads.
        val params = RequestParams(url)
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        x.http().get(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // The flag gates only the error path; success is forwarded under what in both
                // cases.
                if (isSelfResult) {
                    if (handler != null) {
                        val msg = Message.obtain(
                            handler,
                            -1,
                            "url=" + url + " error=" + ex.message
                        )

                        // arg1 is set on the message before sendToTarget, so the handler sees what
                        // -1 and arg1 0 together.
                        msg!!.arg1 = 0
                        msg.sendToTarget()
                    }
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * post请求，获取独立的返回结果
     *
     * @param what    返回时独立标识
     * @param arg1    返回时独立标识
     */
    fun sendPost(params: RequestParams, url: String, handler: Handler?, what: Int, arg1: Int) {
        // Success carries the caller's arg1 as well as what, so two requests that share a what can
        // be told apart. A failure arrives as what 0, with arg1 left at 0 from obtain.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 1000 * 30L //保持30秒
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                LogUtils.i(result)
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    // arg1 must be set before sendToTarget; setting it after the message is queued
                    // could race with the handler reading it.
                    msg?.arg1 = arg1
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // Logs the url and the exception before the what-0 message goes out.
                LogUtils.e("HttpError:$url：$ex")
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * 不缓存，独立返回
     */
    fun sendPostNotCache(params: RequestParams, url: String, handler: Handler?, what: Int, isSelfResult: Boolean) {
        // Cache age 0. Success goes out under what. A failure is reported only when isSelfResult
        // is true, as what -1 with arg1 0.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (isSelfResult) {
                    if (handler != null) {
                        val msg = Message.obtain(
                            handler,
                            -1,
                            "url=" + url + " error=" + ex.message
                        )
                        msg!!.arg1 = 0
                        msg.sendToTarget()
                    }
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Unlike the other isSelfResult overloads, this one always reports a failure. isSelfResult
     * only chooses the code: true gives what -1, false gives what 0, and arg1 is 0 either way.
     */
    fun sendPostEncode(params: RequestParams, url: String, handler: Handler?, what: Int, isSelfResult: Boolean) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (isSelfResult) {
                    if (handler != null) {
                        val msg = Message.obtain(
                            handler,
                            -1,
                            "url=" + url + " error=" + ex.message
                        )
                        msg!!.arg1 = 0
                        msg.sendToTarget()
                    }
                } else {
                    // With isSelfResult false, the failure takes the what-0 form shared with the
                    // non-flag overloads.
                    if (handler != null) {
                        val msg = Message.obtain(
                            handler,
                            0,
                            "url=" + url + " error=" + ex.message
                        )
                        msg!!.arg1 = 0
                        msg.sendToTarget()
                    }
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * isReturn gates error reporting. When it is true, a failure is sent as what 0 with the
     * url/error text. When it is false, failures send nothing to handler.
     */
    fun sendPostEncodeAndResultDecode(params: RequestParams, url: String, handler: Handler?, what: Int, arg1: Int,
                                      isReturn: Boolean) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {

            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // Only this flag, not handler alone, decides whether the error message is built
                // and sent.
                if (isReturn) {
                    if (handler != null) {
                        val msg = Message.obtain(
                            handler,
                            0,
                            "url=" + url + " error=" + ex.message
                        )
                        msg?.sendToTarget()
                    }
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Cache age 0. Success goes out under what. An error is reported only when isSelfResult is
     * true, as what -1 with arg1 0.
     */
    fun sendPostEncodeNoCache(params: RequestParams, url: String, handler: Handler?, what: Int, isSelfResult: Boolean) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (isSelfResult) {
                    if (handler != null) {
                        val msg = Message.obtain(
                            handler,
                            -1,
                            "url=" + url + " error=" + ex.message
                        )
                        msg!!.arg1 = 0
                        msg.sendToTarget()
                    }
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Get方式发送请求，返回数据在handler中获取
     *
     * @param handler           用来接受返回数据的
     * @param what              返回值中用来标识接受数据的不同业务操作
     * @param isSelfResult      为true时才回传请求错误
     */
    fun sendGet(url: String, handler: Handler?, what: Int, isSelfResult: Boolean) {
        // Follows the same isSelfResult rule as sendGetNotCache, but with a 20-second connect
        // timeout and a 30-second cache age.
        val params = RequestParams(url)
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 20000
        // A repeat call for the same url within 30000 ms may be served from the cache rather than
        // the server.
        params.cacheMaxAge = 1000 * 30L
        x.http().get(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                // When isSelfResult is false, a failure sends nothing to the handler, so a caller
                // using false gets no reply on error.
                if (isSelfResult) {
                    if (handler != null) {
                        val msg = Message.obtain(
                            handler,
                            -1,
                            "url=" + url + " error=" + ex.message
                        )
                        msg!!.arg1 = 0
                        msg.sendToTarget()
                    }
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * post请求，返回值中进行独立的区分
     */
    fun sendPost(params: RequestParams, url: String, handler: Handler?, what: Int, isSelfResult: Boolean) {
        // This onError takes a nullable Throwable and reads its message through ?.. A null
        // exception therefore produces the text "url=<url> error=null" instead of throwing.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        // 30000 ms of cache age, the same as the other cached POSTs.
        params.cacheMaxAge = 1000 * 30L //保持30秒
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                LogUtils.i(result)
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                // The url is logged at error level, and the url with the message at info level.
                // Both log lines are written even when isSelfResult is false and the handler hears
                // nothing.
                LogUtils.e("HttpError:$url")
                LogUtils.i(url + ";" + ex?.message)
                if (isSelfResult) {
                    if (handler != null) {
                        val msg = Message.obtain(
                            handler,
                            -1,
                            "url=" + url + " error=" + ex?.message
                        )
                        msg?.arg1 = 0
                        msg.sendToTarget()
                    }
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * An Int last argument selects this overload over the Boolean isSelfResult one. Success
     * carries arg1; failure arrives as what 0 with arg1 left at 0.
     */
    fun sendPostNotCache(params: RequestParams, url: String, handler: Handler?, what: Int, arg1: Int) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(handler, what, result)
                    // arg1 is filled in before sendToTarget so the handler reads it together with
                    // what and obj.
                    msg!!.arg1 = arg1
                    msg.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * post请求，获取独立的返回结果
     *
     * @param what    返回时独立标识
     * @param arg1    返回时独立标识
     */
    fun sendPostEncode(params: RequestParams, url: String, handler: Handler?, what: Int, arg1: Int) {
        // The encode variant of the arg1 overload: success goes out as what plus arg1, and failure
        // as what 0 with the url/error text.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    // This tags the reply with the caller's arg1; the failure message below does
                    // not carry it.
                    msg?.arg1 = arg1
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Post请求
     */
    fun sendPostEncodeAndResultDecode(params: RequestParams, url: String, handler: Handler?, what: Int) {
        // Four-argument form with cache age 0. An error reaches handler as what 0 with the
        // url/error text.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {

            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Post请求
     *
     * @param connectTimeout 连接超时时间(毫秒单位)
     */
    fun sendPostEncodeNoCache(params: RequestParams, url: String, handler: Handler?, what: Int, connectTimeout: Int) {
        // The connect timeout comes from the caller in milliseconds; for example, 30000 allows 30
        // seconds. With five arguments, an Int last value is this timeout, not arg1. The
        // six-argument overload takes arg1 first and then the timeout.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        // This is one of only two methods where the caller sets the connect timeout; the rest
        // hard-code 10000 or 20000.
        params.connectTimeout = connectTimeout
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        what,
                        result
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * A Boolean last argument picks this overload over the Int arg1 one. Failures are reported
     * only when isSelfResult is true, as what -1 with arg1 0.
     */
    fun sendPostEncodeAndResultDecode(params: RequestParams, url: String, handler: Handler?, what: Int, isSelfResult: Boolean) {
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = 10000
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {

            }

            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (isSelfResult) {
                    if (handler != null) {
                        val msg = Message.obtain(
                            handler,
                            -1,
                            "url=" + url + " error=" + ex.message
                        )
                        msg!!.arg1 = 0
                        msg.sendToTarget()
                    }
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }

    /**
     * Post请求
     *
     * @param arg1       回传消息的arg1
     * @param connection 超时设置
     */
    fun sendPostEncodeNoCache(params: RequestParams, url: String, handler: Handler?, what: Int, arg1: Int,
                              connection: Int) {
        // Combines a caller-chosen connect timeout (connection, in milliseconds) with the caller's
        // arg1 on success. Failures go out as what 0 without that arg1.
        params.uri = url
        params.sslSocketFactory = CustomerSocketFactory.getDefaultSLLContext().socketFactory
        params.connectTimeout = connection
        params.cacheMaxAge = 0
        //获取url中的参数（不包括放在body中的内容，比如文件）
        params.queryStringParams
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                if (handler != null) {
                    val msg = Message.obtain(handler, what, result)
                    // arg1 is set before the message is queued, so the handler sees the caller's
                    // tag on every successful reply.
                    msg!!.arg1 = arg1
                    msg.sendToTarget()
                }
            }

            // An error uses the shared what-0 format, so this overload reports failures the same
            // way as the four-argument sendPostEncodeNoCache.
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                if (handler != null) {
                    val msg = Message.obtain(
                        handler,
                        0,
                        "url=" + url + " error=" + ex.message
                    )
                    msg?.sendToTarget()
                }
            }

            override fun onCancelled(cex: Callback.CancelledException) {}
            override fun onFinished() {}
        })
    }
}
