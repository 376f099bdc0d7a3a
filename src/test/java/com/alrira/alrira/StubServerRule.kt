package com.alrira.alrira

import org.junit.rules.ExternalResource
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files

/**
 * Starts the stand-in server (stubs/server/StandInServer.java) in its own JVM, outside the
 * Robolectric sandbox, and waits until it listens on 127.0.0.1:443. Its classes and keystore sit
 * in the build dir's stubs/ folder, beside the trust store that the JVM flags name.
 */
fun startStandInServer(versionJson: File? = null, currentUser: File? = null, compat: File? = null): Process {
    val stubs = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
    val command = mutableListOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", File(stubs, "classes").path,
        "StandInServer", "--keystore=${File(stubs, "server.p12")}", "--storepass=standin")
    versionJson?.let { command.add("--version-json=$it") }
    currentUser?.let { command.add("--current-user=$it") }
    compat?.let { command.add("--compat=$it") }
    // a server left running from another run would answer in its place
    check(runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isFailure) {
        "Something already listens on 127.0.0.1:443" }
    val process = ProcessBuilder(command).inheritIO().start()
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        try {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }
            return process
        } catch (e: Exception) {
            check(process.isAlive) { "The stand-in server stopped: exit ${process.exitValue()}" }
            check(System.currentTimeMillis() < deadline) { process.destroy(); "The stand-in server did not listen within 30 s" }
            Thread.sleep(100)
        }
    }
}

/** For a test: start() with the data the server is given; stopped after the test. */
class StubServerRule : ExternalResource() {
    private var process: Process? = null
    private var dir: File? = null

    fun start(versionJson: String? = null, currentUser: String? = null, compat: List<String>? = null) {
        val folder = Files.createTempDirectory("stand-in").toFile().also { dir = it }
        fun write(name: String, text: String?) = text?.let { File(folder, name).apply { writeText(it) } }
        process = startStandInServer(write("version.json", versionJson), write("current_user.json", currentUser),
            write("compat.jsonl", compat?.joinToString("\n")))
    }

    override fun after() {
        process?.let { it.destroy(); it.waitFor() }
        dir?.deleteRecursively()
    }
}

