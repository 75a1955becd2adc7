package com.priritro.mobile.language.device

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's session (scripts/start.sh): starts the app as a user would and reads
 * commands from standard input, one a line, printing the screen after each:
 *   tap <id-name or visible text> | type <id-name> <text> | enter <id-name> | back | rotate | wait <ms> | shot <file.png>
 * The end of the input ends it. Not a test: surefire does not pick it up.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSession {

    @Test
    fun run() {
        val driver = AppDriver().start()
        print(driver.screen())
        val input = System.`in`.bufferedReader()
        // The loop also ends once the app has exited; no further commands are read.
        while (!driver.exited) {
            val line = input.readLine() ?: break
            // A limit of 3 keeps the spaces in a typed text, e.g. "type edName a b" gives ["type",
            // "edName", "a b"].
            val parts = line.trim().split(" ", limit = 3)
            println("> ${line.trim()}")
            try {
                when (parts[0]) {
                    "tap" -> driver.tap(line.trim().substringAfter(' '))
                    "type" -> driver.type(parts[1], parts.getOrElse(2) { "" })
                    "enter" -> driver.enter(parts[1])
                    "back" -> driver.back()
                    "rotate" -> driver.rotate()
                    "wait" -> driver.wait(parts[1].toLong())
                    "shot" -> driver.shot(File(parts[1])).also { println("saved ${parts[1]}") }
                    "" -> {}
                    else -> println("commands: tap <id|text>, type <id> <text>, enter <id>, back, rotate, wait <ms>, shot <file.png>")
                }
            } catch (e: Exception) {
                // A bad command, such as a missing argument or a wait that is not a number, prints
                // its message and the session goes on.
                println("! ${e.message}")
            }
            print(driver.screen())
        }
        if (driver.exited) println("(the app exited)")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(DeviceSession::class.java)
            result.failures.forEach { println(it.trace) }
            // The process exits with 0 only when run() passed; each failure's trace is printed
            // first.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
