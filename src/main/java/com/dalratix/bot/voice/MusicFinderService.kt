/*
 * A foreground service that listens through the microphone in repeated attempts, saves each clip
 * as a WAV file in the cache and passes it to MusicRecognition.identify with the stored AudD
 * token. onStartCommand checks the token and the RECORD_AUDIO permission, promotes the service to
 * the foreground, then launches runFinder on a main-thread scope, with recording moved to the IO
 * dispatcher. On a match it writes the result into AppStore, swaps in a detached notification that
 * opens the YouTube URL, speaks the result and stops. After too many misses, or an error
 * mentioning the token, it stores a failure message instead. The volatile destroyed flag, set in
 * onDestroy, lets both the recording loop and the attempt loop exit once the service is gone.
 */
package com.dalratix.bot.voice

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.dalratix.bot.MainActivity
import com.dalratix.bot.data.AppStore
import com.dalratix.bot.domain.MusicRecognition
import com.dalratix.bot.domain.RecognizedSong
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Finds the music playing around the user: records a short clip from the mic, then
 * identifies the track via AudD. The result is spoken aloud and published (title,
 * artist, YouTube link) to the chat.
 */
class MusicFinderService : Service() {

  companion object {
    private const val CHANNEL_ID = "dalratix_music_finder"
    /**
     * One ID serves the foreground notification, every status update and the final result, so each
     * post replaces the one before it.
     */
    private const val NOTIFICATION_ID = 4202
    /** Tempo de escuta contínua por tentativa (segundos). */
    private const val RECORD_SECONDS = 12
    /** Nº máximo de tentativas de escuta+reconhecimento antes de desistir. */
    private const val MAX_ATTEMPTS = 6
    /**
     * Sent by the notification's "Parar" action and handled at the top of onStartCommand.
     */
    const val ACTION_STOP = "com.dalratix.bot.action.STOP_MUSIC_FINDER"

    fun start(context: Context) {
      ContextCompat.startForegroundService(context, Intent(context, MusicFinderService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, MusicFinderService::class.java))
    }
  }

  /**
   * Cancelled in onDestroy, which ends runFinder at its next suspension point, such as withContext
   * or delay.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private lateinit var store: AppStore
  /**
   * Volatile because recordWav reads it on an IO thread while onDestroy writes it on the main
   * thread.
   */
  @Volatile private var destroyed = false

  override fun onCreate() {
    super.onCreate()
    store = AppStore(applicationContext)
    createChannel()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      // Clearing the stored flag before stopSelf keeps it in line with the service no longer
      // running.
      store.musicFinderEnabled = false
      stopSelf()
      return START_NOT_STICKY
    }
    if (store.auddToken.isBlank() ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      // With no token or no mic permission nothing can be recognized, so the flag is cleared and
      // the service stops at once.
      store.musicFinderEnabled = false
      stopSelf()
      return START_NOT_STICKY
    }
    startForegroundWithNotification("Ouvindo a música pelo microfone…")
    // Every start command that passes the checks launches its own runFinder on the shared scope.
    scope.launch { runFinder() }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    destroyed = true
    scope.cancel()
    super.onDestroy()
  }

  private suspend fun runFinder() {
    // Loop de escuta contínua: tenta identificar a música até um limite de tentativas;
    // cada tentativa grava um trecho e o envia ao reconhecimento (AudD).
    var lastError: String? = null
    var attempt = 0
    // With MAX_ATTEMPTS 6 and RECORD_SECONDS 12, a run listens for about 72 s in total, plus six
    // pauses of 800 ms.
    while (attempt < MAX_ATTEMPTS) {
      if (destroyed) return
      try {
        notifyStatus("Ouvindo a música pelo microfone… (tentativa ${attempt + 1}/$MAX_ATTEMPTS)")
        val wav = withContext(Dispatchers.IO) { recordWav() }
        // Recording returns early when the service is destroyed, so this keeps a cut-short clip
        // from being sent.
        if (destroyed) return
        notifyStatus("Identificando a música…")
        val song: RecognizedSong? = MusicRecognition.identify(store.auddToken, wav)
        try { wav.delete() } catch (e: Exception) {}
        // A result with a blank title counts as a miss, and the loop moves on to the next attempt.
        if (song != null && song.title.isNotBlank()) {
          store.lastMusicResult = song.chatText()
          store.lastMusicYoutubeUrl = song.youtubeSearchUrl
          store.pendingMusicResult = song.chatText() // publish to the chat
          store.musicFinderEnabled = false
          // Posted before speaking, so the link is already on screen while the voice plays.
          notifyFound(song.title, song.artist, song.youtubeSearchUrl)
          try {
            // Speech errors are swallowed so the stored result stands and the service still stops;
            // shutdown runs even when init or speaking throws.
            val voice = VoiceEngine(applicationContext, store)
            try {
              voice.init()
              voice.speakAndWait("Encontrei a música: ${song.title}, de ${song.artist}. O link do YouTube está no chat.")
            } finally { voice.shutdown() }
          } catch (e: Exception) {}
          stopSelf()
          return
        }
      } catch (e: Exception) {
        // Any exception, from recording or from recognition, is kept so the final message can show
        // it.
        lastError = e.message
        // Token inválido não adianta insistir — encerra já com o aviso.
        if (lastError?.contains("token", true) == true) {
          finishWithMessage(" Não consegui identificar a música: $lastError")
          return
        }
      }
      attempt++
      delay(800) // pequena pausa antes da próxima escuta
    }

    // For example, a last error of "timeout" becomes " (timeout)"; with no error the hint is
    // empty.
    val hint = lastError?.let { " ($it)" } ?: ""
    finishWithMessage(
      "♪ Não consegui identificar a música desta vez$hint. " +
        "Aproxime o celular da fonte do som, aumente o volume e tente de novo em Encontrar músicas."
    )
  }

  /** Encerra a escuta com uma mensagem para o chat e libera o serviço. */
  private fun finishWithMessage(message: String) {
    // The same text goes to both the last result and the pending chat result.
    store.lastMusicResult = message
    store.pendingMusicResult = message
    store.musicFinderEnabled = false
    notifyStatus("Não identifiquei a música. Toque para abrir o DalratixBot.")
    stopSelf()
  }

  /** Records [RECORD_SECONDS] of mic audio and returns it wrapped in a WAV file. */
  @SuppressLint("MissingPermission")
  private fun recordWav(): File {
    // At 16 kHz, mono, 16-bit, audio takes 32000 bytes per second, so 12 s gives about 384000
    // bytes of PCM.
    val sampleRate = 16000
    val channels = AudioFormat.CHANNEL_IN_MONO
    val encoding = AudioFormat.ENCODING_PCM_16BIT
    val minBuf = AudioRecord.getMinBufferSize(sampleRate, channels, encoding)
    val recorder = AudioRecord(
      MediaRecorder.AudioSource.MIC, sampleRate, channels, encoding, maxOf(minBuf, sampleRate * 2)
    )
    // Fixed names in cacheDir, so each attempt overwrites the previous clip.
    val outFile = File(cacheDir, "dalratix_music.wav")
    val rawFile = File(cacheDir, "dalratix_music.pcm")
    try {
      recorder.startRecording()
      val buffer = ByteArray(4096)
      val deadline = System.currentTimeMillis() + RECORD_SECONDS * 1000L
      rawFile.outputStream().use { os ->
        while (!destroyed && System.currentTimeMillis() < deadline) {
          val read = recorder.read(buffer, 0, buffer.size)
          if (read > 0) os.write(buffer, 0, read)
        }
      }
    } finally {
      // stop is wrapped so a failed start cannot keep release from running.
      try { recorder.stop() } catch (e: Exception) {}
      recorder.release()
    }
    // Wrap the raw PCM in a minimal WAV header so AudD can decode it.
    val pcm = rawFile.readBytes()
    outFile.outputStream().use { os ->
      val totalDataLen = pcm.size + 36
      os.write("RIFF".toByteArray()); os.writeIntLE(totalDataLen)
      os.write("WAVE".toByteArray()); os.write("fmt ".toByteArray())
      // fmt chunk: length 16, format 1 (PCM) and 1 channel, then a byte rate of 16000 × 2 = 32000,
      // block align 2 and 16 bits per sample.
      os.writeIntLE(16); os.writeShortLE(1); os.writeShortLE(1)
      os.writeIntLE(sampleRate); os.writeIntLE(sampleRate * 2)
      os.writeShortLE(2); os.writeShortLE(16)
      os.write("data".toByteArray()); os.writeIntLE(pcm.size); os.write(pcm)
    }
    try { rawFile.delete() } catch (e: Exception) {}
    return outFile
  }

  private fun java.io.FileOutputStream.writeIntLE(v: Int) {
    // Writes the lowest byte first, and write(Int) keeps only the low 8 bits, so 16000 (0x3E80)
    // becomes 80 3E 00 00.
    for (i in 0..3) write((v shr (8 * i)) and 0xff)
  }

  private fun java.io.FileOutputStream.writeShortLE(v: Int) {
    write(v and 0xff); write((v shr 8) and 0xff)
  }

  // ---- Notification plumbing ------------------------------------------------

  private fun createChannel() {
    // Low importance lets the frequent status updates appear without sound.
    val channel = NotificationChannel(
      CHANNEL_ID, "Encontrar músicas", NotificationManager.IMPORTANCE_LOW
    ).apply { description = "DalratixBot ouvindo para identificar a música" }
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
  }

  private fun buildNotification(text: String, contentIntent: PendingIntent): Notification {
    // The request codes 0, 2 and 3 keep the app, stop and YouTube PendingIntents apart; this one
    // sends ACTION_STOP back to onStartCommand.
    val stopIntent = PendingIntent.getService(
      this, 2,
      Intent(this, MusicFinderService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(com.dalratix.bot.R.mipmap.ic_launcher)
      .setContentTitle("Encontrar músicas")
      .setContentText(text)
      .setContentIntent(contentIntent)
      .addAction(0, "Parar", stopIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .build()
  }

  private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
    this, 0, Intent(this, MainActivity::class.java),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  )

  private fun startForegroundWithNotification(text: String) {
    val notification = buildNotification(text, openAppIntent())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android Q on, the microphone service type is passed so the foreground service can use
      // the mic.
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun notifyStatus(text: String) {
    // Skips posting once the service is destroyed, so no status notification appears after it has
    // stopped.
    if (destroyed) return
    try {
      getSystemService(NotificationManager::class.java)
        ?.notify(NOTIFICATION_ID, buildNotification(text, openAppIntent()))
    } catch (e: Exception) {}
  }

  /**
   * This replaces the ongoing notification with one that auto-cancels and opens the YouTube link.
   * It is detached from the service first, so stopping the service leaves it on screen.
   */
  private fun notifyFound(title: String, artist: String, youtubeUrl: String) {
    // Detaching keeps the notification posted after stopSelf, and the notify below then replaces
    // it under the same ID.
    stopForeground(STOP_FOREGROUND_DETACH)
    val contentIntent = PendingIntent.getActivity(
      this, 3,
      Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl)),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    try {
      getSystemService(NotificationManager::class.java)?.notify(
        NOTIFICATION_ID,
        NotificationCompat.Builder(this, CHANNEL_ID)
          .setSmallIcon(com.dalratix.bot.R.mipmap.ic_launcher)
          .setContentTitle("♪ $title — $artist")
          .setContentText("Toque para ouvir no YouTube. O resultado também está no chat.")
          .setContentIntent(contentIntent)
          .setAutoCancel(true)
          .build()
      )
    } catch (e: Exception) {}
  }
}
