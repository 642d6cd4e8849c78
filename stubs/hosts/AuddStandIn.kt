// Stands in for AudD music recognition (POST https://api.audd.io/, multipart/form-data with api_token and file),
// as the app's MusicRecognition calls it. The token must equal [AuddStandIn.token], else AudD's error 900.
// Matching rule: the file must be a PCM WAV, 16 kHz, mono, 16-bit; a registered song matches when its fingerprint,
// a sequence of 16-bit sample values, appears as consecutive samples in the WAV's data chunk. The first
// registered song that matches is the result; none gives `"result": null`.
package com.dalratix.bot.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

class AuddStandIn : StandIn("api.audd.io") {

    class Song(val artist: String, val title: String, val fingerprint: ShortArray)

    @Volatile
    var token: String = ""

    val songs: MutableList<Song> = CopyOnWriteArrayList()

    override fun answer(request: Request): Reply {
        if (request.method != "POST" || request.path != "/") return error(request, 404, "Unknown method")
        val fields = multipart(request)
        if (token.isEmpty() || fields["api_token"]?.toString(Charsets.UTF_8) != token) return failure(900, "Wrong API token")
        val samples = fields["file"]?.let(::pcm) ?: return failure(300, "Recognition failed: the file is not a 16 kHz mono 16-bit PCM WAV")
        val song = songs.firstOrNull { contains(samples, it.fingerprint) }
        return Reply.json(obj("status" to "success", "result" to song?.let { obj("artist" to it.artist, "title" to it.title) }))
    }

    override fun error(request: Request, status: Int, message: String): Reply =
        Reply.json(status, obj("status" to "error", "error" to obj("error_code" to status, "error_message" to message)))

    /** AudD reports its own errors with HTTP 200. */
    private fun failure(code: Int, message: String): Reply =
        Reply.json(obj("status" to "error", "error" to obj("error_code" to code, "error_message" to message)))

    /** The parts of a multipart/form-data body, by field name. */
    private fun multipart(request: Request): Map<String, ByteArray> {
        val boundary = request.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        require(!boundary.isNullOrEmpty()) { "multipart/form-data with a boundary expected" }
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back into bytes.
        return String(request.body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { it.startsWith("\r\n") }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    /** The samples of a 16 kHz mono 16-bit PCM WAV, or null for any other file. */
    private fun pcm(wav: ByteArray): ShortArray? {
        val data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        if (wav.size < 12 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var offset = 12
        var format = false
        while (offset + 8 <= wav.size) {
            val id = String(wav, offset, 4, Charsets.US_ASCII)
            val size = data.getInt(offset + 4)
            val start = offset + 8
            if (id == "fmt ") {
                // PCM (1), mono (1), 16000 Hz, 16 bits a sample
                format = data.getShort(start).toInt() == 1 && data.getShort(start + 2).toInt() == 1 &&
                    data.getInt(start + 4) == 16000 && data.getShort(start + 14).toInt() == 16
            }
            if (id == "data") {
                if (!format) return null
                val count = minOf(size, wav.size - start) / 2
                return ShortArray(count) { data.getShort(start + 2 * it) }
            }
            offset = start + size + size % 2
        }
        return null
    }

    private fun contains(samples: ShortArray, pattern: ShortArray): Boolean =
        pattern.isNotEmpty() && (0..samples.size - pattern.size).any { at -> pattern.indices.all { samples[at + it] == pattern[it] } }
}
