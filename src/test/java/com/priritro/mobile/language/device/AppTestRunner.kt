package com.priritro.mobile.language.device

import backend.TestBackend
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Runs the app's tests on Robolectric against the stand-in backend (stubs/server). The server
 * starts once per JVM on a free local port, and the runtime's proxy settings (http and https) point at it
 * before any Application is created, so the app's own URLs reach it and never their real hosts.
 * The server's package is shared with the tests' sandbox, so a test can look into its state
 * through TestBackend.server.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    /**
     * Touching the server here starts it before any test builds an Application, so the proxy
     * settings are already in place.
     */
    init {
        TestBackend.server
    }

    // Each test is a new start of the app, but static state outlives Robolectric's reset between
    // tests: utilcode's SPUtils keeps the preferences it opened in a static map, and
    // GlobalUtil.isFastClick keeps the last click time of a clock that starts again each test.
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val loader = sandbox.robolectricClassLoader
        // Cleared before super.beforeTest sets up the new test, so the app opens its preferences
        // again instead of reusing the last test's objects.
        val spUtils = loader.loadClass("com.blankj.utilcode.util.SPUtils")
        (spUtils.getDeclaredField("SP_UTILS_MAP").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        super.beforeTest(sandbox, method, bootstrappedMethod)
        // Set after super.beforeTest; zero lets the first click of each test through whatever the
        // restarted clock reads.
        loader.loadClass("com.priritro.mobile.language.utils.GlobalUtil").getDeclaredField("lastClickTime")
            .apply { isAccessible = true }.setLong(null, 0L)
    }

    /**
     * The backend package is loaded outside the sandbox, so the runner and the tests share one
     * server object.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("backend")
            .build()
}
