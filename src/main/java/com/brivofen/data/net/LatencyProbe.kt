package com.brivofen.data.net

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Замер пинга с самого устройства через нативный `ping` (ICMP)
 * напрямую к IP узла.
 */
object LatencyProbe {

    /** Маркер «узел не отвечает на ping». */
    const val TIMEOUT = -1

    private val ipRe = Regex("""[0-9]{1,3}(\.[0-9]{1,3}){3}""")
    // Linux: "time=12.3 ms" / "time<1 ms"; summary: "rtt min/avg/max/mdev = a/b/c/d".
    private val timeRe = Regex("""time[=<]\s*([0-9.]+)\s*ms""")
    /**
     * Group 1 is the min field of the rtt summary.
     */
    private val rttRe = Regex("""=\s*([0-9.]+)/([0-9.]+)/([0-9.]+)""")

    /**
     * Минимальное время из 3 пингов к [ip] в мс (не меньше 1).
     * null — [ip] не IP-литерал или ping не удалось запустить;
     * [TIMEOUT] — ping отработал, но время ответа в выводе не найдено.
     */
    suspend fun ping(ip: String): Int? = withContext(Dispatchers.IO) {
        if (!ipRe.matches(ip)) return@withContext null
        val p = try {
            ProcessBuilder(
                "/system/bin/ping", "-c", "3", "-W", "2", "-w", "6", ip
            ).redirectErrorStream(true).start()
        } catch (_: Exception) {
            return@withContext null
        }
        try {
            // Blocks until ping closes its output; -w 6 caps that at about 6 seconds.
            val out = p.inputStream.bufferedReader().readText()
            // Минимум из строк "time="; если их нет — min из итоговой строки rtt.
            val v = timeRe.findAll(out)
                .mapNotNull { it.groupValues[1].toDoubleOrNull() }
                .minOrNull()
                ?: rttRe.find(out)?.groupValues?.get(1)?.toDoubleOrNull()
            // Truncates toward zero, then floors at 1: "time<1 ms" or 0.4 gives 1, so a reply
            // never reads as 0 or TIMEOUT.
            if (v == null) TIMEOUT else v.toInt().coerceAtLeast(1)
        } finally {
            p.destroy()
            // Reaps the process without waiting past 500 ms; runCatching absorbs an interrupt.
            runCatching { p.waitFor(500, TimeUnit.MILLISECONDS) }
        }
    }
}
