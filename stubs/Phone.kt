/*
 * The phone's part around the app under Robolectric, shared by the tests and PhoneDriver: the
 * user's answers to the app's permission and consent requests, the system's start of the service
 * that the app asks for, and the server stand-in (server.py) in a process of its own.
 */
package id.devicelink

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.HandlerThread
import android.os.Looper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Phone {
  /** Launches the app, grants what it asks, answers the consent with the grant and starts the service. */
  fun start(grant: ConsentGrant): ServiceController<ScreenShareService> {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
    shadowOf(activity).lastRequestedPermission?.let {
      shadowOf(app).grantPermissions(*it.requestedPermissions)
      activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
    }
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, grant.result())
    return Robolectric.buildService(ScreenShareService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
  }

  /** The service's worker thread, while one runs. */
  fun worker() = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().firstOrNull { it.name == "DeviceLink screen share" }

  /** Lets the worker finish what is due at the current clock, then the main looper. */
  fun settle() {
    worker()?.looper?.let { shadowOf(it).idle() }
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Destroys the service, as the system does, and waits for its final request. */
  fun destroy(service: ServiceController<ScreenShareService>) {
    val worker = worker()
    service.destroy()
    worker?.join(10_000)
  }

  fun displays() = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java).displays.size
}

/** server.py with the build's certificate, saving frames into `frames`; close() ends it. */
class Server(val frames: File, vararg tokens: String) : AutoCloseable {
  // Only the frames of an earlier run are removed from the folder, which may be the user's own.
  private val output = File(frames.apply { mkdirs(); listFiles { file -> file.name.matches(Regex("\\d{5}\\.jpg")) }!!.forEach { it.delete() } }, "server.log")
  private val process = ProcessBuilder("python3", "stubs/server.py", "target/server.pem", "target/server.key", frames.path, *tokens)
    .redirectErrorStream(true).redirectOutput(output).start()

  init {
    while (process.isAlive && !output.readText().startsWith("listening")) Thread.sleep(20)
    check(process.isAlive) { output.readText() }
  }

  /** One line a request: action, session, status and the frame's bytes. */
  fun log() = output.readLines().drop(1)

  override fun close() {
    process.destroy()
    process.waitFor()
  }
}
