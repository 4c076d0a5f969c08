package com.midaren.chat

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.cert.Certificate
import java.util.Collections
import javax.net.ssl.HttpsURLConnection

/**
 * Stands in for the web app's server in the HTTPS preflight: while [answer] is set, https
 * requests get the status it gives for their method; while it is null they go to the network.
 */
object PreflightServer {
    @Volatile var answer: ((method: String) -> Int)? = null
    val methods: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        val network = URL("https://localhost/") // keeps the JDK's own https handler
        // setURLStreamHandlerFactory may be called only once per JVM. The object's init guarantees
        // a single call.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection =
                    if (answer == null) URL(network, url.toExternalForm()).openConnection() else Connection(url)
            }
        }
    }

    private class Connection(url: URL) : HttpsURLConnection(url) {
        override fun connect() {
            // Each request's method is recorded once, even when getResponseCode calls connect
            // again.
            if (!connected) methods += method
            connected = true
        }

        override fun getResponseCode(): Int {
            connect()
            return answer!!(method)
        }

        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getCipherSuite() = ""
        override fun getLocalCertificates(): Array<Certificate>? = null
        override fun getServerCertificates(): Array<Certificate> = emptyArray()
    }
}
