// Stands in for the network between the app and its outside hosts: it points the app's unchanged URLs and
// sockets at the local stand-ins of this folder. Installed once per JVM, before the first test or the Start, by
// RoutingPlugin (Robolectric finds it through src/test/resources/META-INF/services); it also installs
// AndroidKeyStoreStandIn.
//
// - URL.setURLStreamHandlerFactory: an "https" handler that opens https://<host>/<path>?<query> of a routed host
//   as plain http://127.0.0.1:<port>/<path>?<query> (a JDK HttpURLConnection, with the original host in an
//   X-Forwarded-Host header); hosts without a route go to the JDK's own https handler, other protocols are left
//   to the JDK.
// - The security property ssl.SocketFactory.provider: RoutedSslSocketFactory becomes SSLSocketFactory.getDefault().
//   Its sockets for a routed host (imap.gmail.com:993, smtp.gmail.com:465) are PLAIN connections to GreenMail's
//   IMAP and SMTP on 127.0.0.1 (SSLSockets in type only, see PlainSslSocket); other hosts go to the JDK's default.
//   Plain, because GreenMail's TLS server fails under Robolectric's Conscrypt provider: the clients' TLS settings
//   (SSLParameters, such as the host name check) are kept and do nothing, and no handshake takes place.
//
// Under Robolectric each test class has its own class loader, so nothing here lives in a static field: the table
// host -> port is kept in System properties (stubs.route.<host>=<port>) that the installed handler and socket
// factory read on every connection, and a System property guards the one-time install.
package com.dalratix.bot.stubs

import java.net.InetAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.Security
import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

object Routing {
    private const val INSTALLED = "stubs.routing.installed"
    private const val ROUTE = "stubs.route."

    /** Installs the https handler and the default SSL socket factory, once per JVM; later calls do nothing. */
    fun install() {
        synchronized(System.getProperties()) {
            if (System.getProperty(INSTALLED) != null) return
            Security.setProperty("ssl.SocketFactory.provider", RoutedSslSocketFactory::class.java.name)
            // Class names, not types: the JDK loads the factory through the system class loader, not Robolectric's.
            val factory = SSLSocketFactory.getDefault().javaClass.name
            check(factory == RoutedSslSocketFactory::class.java.name) {
                "SSLSocketFactory.getDefault() was taken before Routing.install(): $factory"
            }
            // Created before the factory is set, this URL keeps the JDK's https handler for hosts without a route.
            val jdkHttps = URL("https://localhost/")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") RoutedHttpsHandler(jdkHttps) else null }
            AndroidKeyStoreStandIn.install()
            System.setProperty(INSTALLED, "true")
        }
    }

    /** Sends [host] to the stand-in listening on 127.0.0.1:[port]. */
    fun route(host: String, port: Int) {
        System.setProperty(ROUTE + host, port.toString())
    }

    fun unroute(host: String) {
        System.clearProperty(ROUTE + host)
    }

    /** The local port of [host], or null when it has no route. */
    fun port(host: String): Int? = System.getProperty(ROUTE + host)?.toIntOrNull()
}

/** Runs [Routing.install] as Robolectric sets up each test's application, before any test code. */
class RoutingPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = Routing.install()
}

private class RoutedHttpsHandler(private val jdkHttps: URL) : URLStreamHandler() {
    override fun getDefaultPort(): Int = 443

    override fun openConnection(url: URL): URLConnection = openConnection(url, null)

    override fun openConnection(url: URL, proxy: Proxy?): URLConnection {
        val port = Routing.port(url.host)
        if (port == null) {
            val direct = URL(jdkHttps, url.toExternalForm())
            return if (proxy == null) direct.openConnection() else direct.openConnection(proxy)
        }
        return URL("http", "127.0.0.1", port, url.file).openConnection(Proxy.NO_PROXY).apply {
            setRequestProperty("X-Forwarded-Host", url.host)
        }
    }
}

/** The JVM's default SSLSocketFactory once [Routing.install] ran; needs a public no-argument constructor. */
class RoutedSslSocketFactory : SSLSocketFactory() {
    private val jdk: SSLSocketFactory by lazy { SSLContext.getDefault().socketFactory }

    override fun createSocket(host: String, port: Int): Socket =
        Routing.port(host)?.let { PlainSslSocket(it) } ?: jdk.createSocket(host, port)

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        Routing.port(host)?.let { PlainSslSocket(it) } ?: jdk.createSocket(host, port, localHost, localPort)

    override fun createSocket(): Socket = jdk.createSocket()

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        jdk.createSocket(socket, host, port, autoClose)

    override fun createSocket(host: InetAddress, port: Int): Socket = jdk.createSocket(host, port)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        jdk.createSocket(address, port, localAddress, localPort)

    override fun getDefaultCipherSuites(): Array<String> = jdk.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = jdk.supportedCipherSuites
}

/** A plain connection to 127.0.0.1:[port] that the app can treat as its TLS socket: its settings are kept, unused. */
private class PlainSslSocket(port: Int) : SSLSocket("127.0.0.1", port) {
    private var parameters = SSLParameters()
    override fun getSSLParameters(): SSLParameters = parameters
    override fun setSSLParameters(params: SSLParameters) { parameters = params }
    override fun getSupportedCipherSuites(): Array<String> = emptyArray()
    override fun getEnabledCipherSuites(): Array<String> = emptyArray()
    override fun setEnabledCipherSuites(suites: Array<String>) {}
    override fun getSupportedProtocols(): Array<String> = emptyArray()
    override fun getEnabledProtocols(): Array<String> = emptyArray()
    override fun setEnabledProtocols(protocols: Array<String>) {}
    override fun getSession(): SSLSession? = null
    override fun addHandshakeCompletedListener(listener: HandshakeCompletedListener) {}
    override fun removeHandshakeCompletedListener(listener: HandshakeCompletedListener) {}
    override fun startHandshake() {}
    override fun setUseClientMode(mode: Boolean) {}
    override fun getUseClientMode(): Boolean = true
    override fun setNeedClientAuth(need: Boolean) {}
    override fun getNeedClientAuth(): Boolean = false
    override fun setWantClientAuth(want: Boolean) {}
    override fun getWantClientAuth(): Boolean = false
    override fun setEnableSessionCreation(flag: Boolean) {}
    override fun getEnableSessionCreation(): Boolean = true
}
