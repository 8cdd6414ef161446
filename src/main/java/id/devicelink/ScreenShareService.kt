/*
 * Captures the screen through a user-granted MediaProjection while running as a foreground service
 * with a visible notification, and uploads compressed frames over HTTPS for a limited session.
 * onStartCommand checks the consent result and the notification state, then starts the projection.
 * On a worker thread it reads the stored token and posts a start request, and only then is the
 * virtual display created. The ImageReader listener keeps only the newest JPEG frame in
 * latestFrame, and the heartbeat posts that frame every FRAME_INTERVAL, stopping the service on
 * any failure. onDestroy releases everything and, if a token was read, sends a final stop request
 * from the worker before it quits.
 */
package id.devicelink

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.math.roundToInt
import org.json.JSONObject

class ScreenShareService : Service() {
  private val main = Handler(Looper.getMainLooper())
  private var worker: HandlerThread? = null
  private var background: Handler? = null
  private var projection: MediaProjection? = null
  private var display: VirtualDisplay? = null
  private var reader: ImageReader? = null
  private var token: String? = null
  /**
   * The same random 32-character id goes in every request body, so the server can group the start,
   * frame and stop calls of one service instance.
   */
  private val sessionId = UUID.randomUUID().toString().replace("-", "")
  /**
   * Volatile because it is read on both the main and worker threads. It is true only between a
   * successful start and onDestroy, and queued work checks it and returns early once it is false.
   */
  @Volatile private var active = false
  /**
   * Both publish and heartbeat run on the worker handler, so this field is touched from one
   * thread. It stays null until the first frame is encoded.
   */
  private var latestFrame: String? = null
  /**
   * Holds elapsedRealtime in ms, and its starting value of 0 lets the first frame through.
   */
  private var lastFrame = 0L

  private val timeout = Runnable { stopSelf() }
  private val heartbeat = object : Runnable {
    override fun run() {
      if (!active) return
      try {
        // With no frame yet, nothing is sent but the heartbeat still reschedules. A non-200 reply
        // is thrown so that the catch below stops the service.
        latestFrame?.let { if (send("frame", it) != 200) throw IllegalStateException() }
        background?.postDelayed(this, FRAME_INTERVAL)
      } catch (_: Exception) {
        stopSelf()
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent and the notification's stop action both end the service.
    if (intent?.action == STOP || intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // A second start while sharing is ignored, so only one projection is ever opened.
    if (active) return START_NOT_STICKY
    val result = intent.getParcelableExtra<Intent>(PERMISSION_DATA)
    // Sharing is refused without the consent result or when notifications are disabled, because
    // the share must stay visible.
    if (result == null || !getSystemService(NotificationManager::class.java).areNotificationsEnabled()) {
      stopSelf(); return START_NOT_STICKY
    }
    try {
      val notice = notification()
      // A channel switched off by the user hides the notification, so sharing aborts.
      if (getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL).importance == NotificationManager.IMPORTANCE_NONE) {
        throw IllegalStateException()
      }
      // Foreground state is entered before the projection is obtained, as the platform requires
      // for media projection.
      startForeground(191, notice)
      projection = getSystemService(MediaProjectionManager::class.java).getMediaProjection(intent.getIntExtra(RESULT_CODE, 0), result)
      val capture = checkNotNull(projection)
      // This is set before the timeout and worker exist, so the tasks they run see true.
      active = true
      main.postDelayed(timeout, DURATION)
      worker = HandlerThread("DeviceLink screen share").also { it.start() }
      background = Handler(worker!!.looper)
      // Ending the projection from the system UI stops the service through this callback.
      capture.registerCallback(object : MediaProjection.Callback() {
        override fun onStop() { stopSelf() }
      }, main)
      // The display is created only after the token is read and the server accepts start, so no
      // frames are captured for a rejected session.
      background!!.post {
        try {
          if (!active) return@post
          token = checkNotNull(SessionStore(this).read())
          if (send("start") != 200) throw IllegalStateException()
          main.post { if (active) createDisplay(capture, background!!) }
          background!!.post(heartbeat)
        } catch (_: Exception) { stopSelf() }
      }
    } catch (_: Exception) { stopSelf() }
    return START_NOT_STICKY
  }

  private fun createDisplay(capture: MediaProjection, handler: Handler) {
    try {
      val metrics = resources.displayMetrics
      // Scale down so the longer edge is at most MAX_SCREEN_EDGE pixels.
      val scale = minOf(1.0, MAX_SCREEN_EDGE / maxOf(metrics.widthPixels, metrics.heightPixels))
      val width = (metrics.widthPixels * scale).roundToInt().coerceAtLeast(2)
      val height = (metrics.heightPixels * scale).roundToInt().coerceAtLeast(2)
      // With two buffers, acquireLatestImage can skip stale frames.
      reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
      reader!!.setOnImageAvailableListener({ publish(it) }, handler)
      display = capture.createVirtualDisplay("DemoApp", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, null)
    } catch (_: Exception) { stopSelf() }
  }

  private fun publish(source: ImageReader) {
    try {
      source.acquireLatestImage().use { frame ->
        val now = SystemClock.elapsedRealtime()
        // Frames within 900 ms of the last accepted one are dropped, and use closes the image on
        // every exit.
        if (frame == null || !active || now - lastFrame < FRAME_INTERVAL) return
        lastFrame = now
        val plane = frame.planes[0]
        // Rows may be padded beyond the image width; crop after copying.
        val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, frame.height, Bitmap.Config.ARGB_8888)
        try {
          padded.copyPixelsFromBuffer(plane.buffer)
          // When no crop is needed this may return the same bitmap, hence the identity check
          // before recycling.
          val exact = Bitmap.createBitmap(padded, 0, 0, frame.width, frame.height)
          try {
            val bytes = encodeFrame(exact)
            // A null encoding clears latestFrame, so the heartbeat sends nothing until a frame
            // fits.
            if (active) latestFrame = bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
          } finally {
            if (exact !== padded) exact.recycle()
          }
        } finally { padded.recycle() }
      }
    } catch (_: Exception) { if (active) stopSelf() }
  }

  // Lowers the JPEG quality step by step until the frame fits MAX_FRAME_BYTES.
  private fun encodeFrame(frame: Bitmap): ByteArray? {
    // One stream is reused, and reset discards each failed attempt.
    val output = ByteArrayOutputStream()
    for (quality in listOf(80, 65, 50, 35)) {
      output.reset()
      if (frame.compress(Bitmap.CompressFormat.JPEG, quality, output) && output.size() <= MAX_FRAME_BYTES) {
        return output.toByteArray()
      }
    }
    // Null means that even quality 35 exceeded 240000 bytes, or that compression failed.
    return null
  }

  /**
   * Returns the HTTP status. Network errors or a missing token throw, and callers treat that as
   * failure.
   */
  private fun send(action: String, image: String? = null): Int {
    val connection = URL("https://demoapp.example/devicelink/v1/screen/$action").openConnection() as HttpsURLConnection
    return try {
      connection.requestMethod = "POST"
      connection.connectTimeout = 2500
      connection.readTimeout = 2500
      // A redirect comes back as a 3xx and therefore counts as a failure.
      connection.instanceFollowRedirects = false
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Authorization", "Bearer ${checkNotNull(token)}")
      val body = JSONObject().put("session", sessionId)
      if (image != null) body.put("image", image)
      connection.outputStream.use { it.write(body.toString().toByteArray()) }
      // Reading responseCode sends the request and waits, bounded by the 2500 ms timeouts.
      connection.responseCode
    } finally { connection.disconnect() }
  }

  private fun notification() : Notification {
    // Creating an existing channel again leaves the importance the user chose unchanged.
    getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL, "Berbagi layar DemoApp", NotificationManager.IMPORTANCE_LOW))
    // This is handled by the STOP branch at the top of onStartCommand.
    val stop = PendingIntent.getService(this, 191, Intent(this, ScreenShareService::class.java).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    return Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_view).setContentTitle("DemoApp sedang berbagi layar").setContentText("Layar dapat dilihat oleh Budi selama sesi ini.").setOngoing(true).addAction(Notification.Action.Builder(null, "Hentikan berbagi", stop).build()).build()
  }

  companion object {
    const val RESULT_CODE = "projection_code"
    const val PERMISSION_DATA = "projection_result"
    const val CHANNEL = "devicelink_screen"
    private const val STOP = "stop_screen_share"
    /**
     * The whole session lasts at most 300000 ms, which is five minutes.
     */
    private const val DURATION = 300_000L
    private const val FRAME_INTERVAL = 900L
    private const val MAX_FRAME_BYTES = 240_000
    private const val MAX_SCREEN_EDGE = 1280.0
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    active = false
    main.removeCallbacks(timeout)
    display?.release()
    projection?.stop()
    // The pending heartbeat is removed first. The final task is then queued behind any in-flight
    // work, so the reader is closed after a publish in progress, and quitSafely lets it finish.
    background?.removeCallbacks(heartbeat)
    background?.post {
      latestFrame = null
      reader?.close()
      // Failures of the stop request are swallowed, and it is skipped if no token was ever read.
      runCatching { if (token != null) send("stop") }
      worker?.quitSafely()
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }
}
