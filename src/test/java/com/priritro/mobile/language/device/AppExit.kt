package com.priritro.mobile.language.device

import java.security.Permission

/**
 * The app ends itself with System.exit; on the device that ends its process, here it would end
 * the test JVM. Instead System.exit, called from the app's code, throws AppExit.Exited, which the
 * driver reports as the app having exited.
 */
object AppExit {
    /**
     * A SecurityException, so checkExit can throw it out of System.exit and the app's code unwinds
     * instead of the JVM halting.
     */
    class Exited(val status: Int) : SecurityException("app exited with status $status")

    @Suppress("DEPRECATION")
    fun install() {
        /**
         * A security manager already in place is kept, and then no exit is turned into Exited.
         */
        if (System.getSecurityManager() != null) return
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission is allowed; only exits are checked.
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) {
                // only the app's own exits are stopped; the test runner's own exit goes through
                if (Thread.currentThread().stackTrace.any { isApp(it.className) }) throw Exited(status)
            }
        })
    }

    /**
     * The device package holds this driver itself, so its frames never count as the app's.
     */
    private fun isApp(className: String) =
        (className.startsWith("com.priritro.mobile.language.") && !className.startsWith("com.priritro.mobile.language.device.")) ||
            className.startsWith("com.blankj.utilcode.")

    // true when the throwable, or one of its causes, is the app's System.exit
    fun isExit(t: Throwable?): Boolean {
        // Walks the cause chain until a null cause; the first Exited found anywhere in it counts.
        var e = t
        while (e != null) {
            // compared by name: inside the tests' sandbox this class is loaded a second time
            if (e.javaClass.name == Exited::class.java.name) return true
            e = e.cause
        }
        return false
    }
}
