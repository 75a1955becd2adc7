package com.priritro.mobile.language.device

import backend.StandInServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Runs the app's tests on Robolectric against the stand-in backend (stubs/server). The server
 * starts once per JVM on a free local port, and the runtime's HTTP proxy setting points at it
 * before any Application is created, so the app's own URLs reach it and never their real hosts.
 * The server's classes are shared with the tests' sandbox, so a test can look into its state.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("backend")
            .build()

    companion object {
        @JvmStatic
        val server: StandInServer by lazy {
            StandInServer.start(0).also {
                System.setProperty("http.proxyHost", "127.0.0.1")
                System.setProperty("http.proxyPort", it.port().toString())
                System.setProperty("http.nonProxyHosts", "")
                AppExit.install()
            }
        }
    }

    init {
        server
    }
}
