package backend

import com.priritro.mobile.language.device.AppExit

/**
 * The one stand-in server of a test JVM. It lives in the package that Robolectric's sandbox
 * leaves to the outer class loader (AppTestRunner), so the runner and the tests see the same one.
 */
object TestBackend {
    @JvmStatic
    val server: StandInServer by lazy {
        StandInServer.start(0).also {
            // the app's own URLs go through this proxy to the stand-in, never to their hosts
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", it.port().toString())
            System.setProperty("http.nonProxyHosts", "")
            System.setProperty("https.proxyHost", "127.0.0.1")
            // HTTPS goes through the tunnel port, not the plain HTTP port.
            System.setProperty("https.proxyPort", it.tunnelPort().toString())
            // the stand-in's certificate is the one the device trusts
            System.setProperty("javax.net.ssl.trustStore", it.keyStore())
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.KEY_STORE_PASSWORD)
            AppExit.install()
        }
    }
}
