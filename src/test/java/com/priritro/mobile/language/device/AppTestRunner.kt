package com.priritro.mobile.language.device

import backend.TestBackend
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Runs the app's tests on Robolectric against the stand-in backend (stubs/server). The server
 * starts once per JVM on a free local port, and the runtime's HTTP proxy setting points at it
 * before any Application is created, so the app's own URLs reach it and never their real hosts.
 * The server's package is shared with the tests' sandbox, so a test can look into its state
 * through TestBackend.server.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    init {
        TestBackend.server
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("backend")
            .build()
}
