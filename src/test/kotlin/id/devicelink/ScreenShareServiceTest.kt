package id.devicelink

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.awt.Color
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

// The screen is 1200 x 1920 pixels, so frames are scaled to 800 x 1280.
@RunWith(DeviceRunner::class)
@Config(qualifiers = "w800dp-h1280dp-hdpi", shadows = [Screen::class, Screen.Reader::class])
class ScreenShareServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val grant = ConsentGrant()
  private val server = Server(File("target/test-frames"), "token-1")
  private val services = mutableListOf<ServiceController<ScreenShareService>>()
  private val notifications = app.getSystemService(NotificationManager::class.java)

  @Before
  fun saveToken() = SessionStore(app).save("token-1")

  @After
  fun end() {
    services.forEach(Phone::destroy)
    server.close()
  }

  private fun start(consent: ConsentGrant = grant) = Phone.start(consent).also { services += it; Phone.settle() }

  private fun destroy(service: ServiceController<ScreenShareService>) {
    services -= service
    Phone.destroy(service)
  }

  private fun idle(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    Phone.settle()
  }

  private fun show(picture: String) {
    Screen.picture = File("src/test/data/$picture.png")
    Screen.refresh()
    Phone.settle()
  }

  private fun stopped(service: ServiceController<ScreenShareService>) = shadowOf(service.get()).isStoppedBySelf

  @Test
  fun startSharesInForegroundAfterServerAcceptsSession() {
    val service = start()
    val notice = shadowOf(service.get()).lastForegroundNotification
    assertEquals(ScreenShareService.CHANNEL, notice.channelId)
    assertEquals("Hentikan berbagi", notice.actions[0].title)
    val (action, session, status) = server.log().single().split(" ")
    assertEquals(listOf("start", "200"), listOf(action, status))
    assertTrue(session.matches(Regex("[0-9a-f]{32}")))
    assertEquals(2, Phone.displays())
  }

  @Test
  fun refreshedScreenIsSentAsScaledJpegAtMostOncePer900Ms() {
    start()
    idle(1000)
    show("red-blue")
    idle(300)
    show("blue-red")
    idle(600)
    val frame = ImageIO.read(server.frames.listFiles { file -> file.name.endsWith(".jpg") }!!.single())
    assertEquals(listOf(800, 1280), listOf(frame.width, frame.height))
    // The second picture came within 900 ms of the first, so the first is what was sent.
    assertTrue(Color(frame.getRGB(200, 640)).red > 200 && Color(frame.getRGB(600, 640)).blue > 200)
  }

  @Test
  fun stopActionEndsProjectionAndSessionOnServer() {
    val service = start()
    val stop = shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent
    service.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
    assertTrue(stopped(service))
    destroy(service)
    assertFalse(grant.isValid)
    val (opened, closed) = server.log().map { it.split(" ") }
    assertEquals(listOf("stop", opened[1], "200"), closed.take(3))
  }

  @Test
  fun missingConsentNotificationsOrTokenEndServiceWithoutRequest() {
    val refusals = listOf(
      { Robolectric.buildService(ScreenShareService::class.java, Intent(app, ScreenShareService::class.java)).create().startCommand(0, 1) },
      { shadowOf(notifications).setNotificationsEnabled(false); start() },
      { shadowOf(notifications).setNotificationsEnabled(true); SessionStore(app).clear(); start() },
      {
        SessionStore(app).save("token-1")
        notifications.createNotificationChannel(NotificationChannel(ScreenShareService.CHANNEL, "off", NotificationManager.IMPORTANCE_NONE))
        start()
      },
    )
    for (refusal in refusals) {
      val service = refusal()
      Phone.settle()
      assertTrue(stopped(service))
      destroy(service)
    }
    assertEquals(emptyList<String>(), server.log())
  }

  @Test
  fun rejectedStartEndsServiceBeforeDisplay() {
    SessionStore(app).save("token-2")
    val service = start()
    assertTrue(stopped(service))
    assertEquals(1, Phone.displays())
    assertEquals("401", server.log().single().split(" ")[2])
  }

  @Test
  fun systemEndingProjectionOrTimeoutEndsService() {
    val service = start()
    grant.stop()
    Phone.settle()
    assertTrue(stopped(service))
    destroy(service)
    val timed = start(ConsentGrant())
    idle(299_000)
    assertFalse(stopped(timed))
    idle(1_000)
    assertTrue(stopped(timed))
  }
}
