/*
 * The driver of the README's start command: the phone's part, with the server stand-in, for the
 * given token, picture and number of simulated seconds.
 */
package id.devicelink

import android.app.Notification
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(DeviceRunner::class)
@Config(shadows = [Screen::class, Screen.Reader::class])
class PhoneDriver {
  @Test
  fun run() {
    val token = System.getProperty("token")
    Screen.picture = File(System.getProperty("picture"))
    Server(File(System.getProperty("frames", "target/frames")), token).use { server ->
      SessionStore(RuntimeEnvironment.getApplication()).save(token)
      val service = Phone.start(ConsentGrant())
      val shadow = shadowOf(service.get())
      repeat(System.getProperty("seconds").toInt()) {
        if (shadow.isStoppedBySelf) return@repeat
        Phone.settle()
        if (Phone.displays() > 1) Screen.refresh()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Phone.settle()
      }
      val notice = shadow.lastForegroundNotification
      if (!shadow.isStoppedBySelf) service.withIntent(shadowOf(notice.actions[0].actionIntent).savedIntent).startCommand(0, 2)
      Phone.destroy(service)
      println(notice.extras.getString(Notification.EXTRA_TITLE))
      println(notice.extras.getString(Notification.EXTRA_TEXT))
      server.log().forEach(::println)
      println("frames: ${server.frames.absolutePath}")
    }
  }
}
