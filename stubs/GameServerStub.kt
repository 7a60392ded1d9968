// Stand-in for the escape game's server, for the tests and the README's start command only; it is
// not the real server. It serves the two calls that GameSession makes, over HTTPS on 127.0.0.1:443
// with the keystore that the build makes (the file that javax.net.ssl.trustStore names); the test
// run's hosts file sends escape-game.example there.
package com.sellaro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class GameServerStub : AutoCloseable {
  @Volatile var sessionId = ""
  @Volatile var startedAt = 0L
  /** Every request, with its body and the status answered. */
  val received = CopyOnWriteArrayList<String>()
  /** The induction events accepted for the current session. */
  val events = CopyOnWriteArrayList<String>()
  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

  init {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
    server.createContext("/api/player/session") { answer(it, "GET") { query ->
      if (!query.contains("playerId=")) 400 to "" else 200 to JSONObject().put("sessionId", sessionId).put("startedAt", startedAt).put("serverTime", System.currentTimeMillis()).toString()
    } }
    server.createContext("/api/player/terminal-induction") { answer(it, "POST") { body ->
      val event = JSONObject(body)
      if (event.getString("sessionId") != sessionId) 409 to "" else 200 to "".also { events += event.getString("eventId") }
    } }
    newSession()
    server.start()
  }

  /** Begins a new game session, as the game master does for the next team. */
  fun newSession() {
    events.clear()
    startedAt = System.currentTimeMillis()
    sessionId = UUID.randomUUID().toString()
  }

  private fun answer(exchange: HttpExchange, method: String, handle: (String) -> Pair<Int, String>) = exchange.use {
    val input = if (method == "GET") it.requestURI.rawQuery.orEmpty() else it.requestBody.bufferedReader().readText()
    val (status, body) = if (it.requestMethod != method) 405 to "" else handle(input)
    received += "${it.requestMethod} ${it.requestURI}${if (method == "POST") " $input" else ""} -> $status"
    val bytes = body.toByteArray()
    it.responseHeaders.add("Content-Type", "application/json")
    it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) it.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)
}
