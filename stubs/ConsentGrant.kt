/*
 * Stand-in for the system's screen-capture consent grant: the IMediaProjection binder that a
 * consent result carries, from which the platform's own MediaProjectionManager builds a real
 * MediaProjection. stop() tells every registered callback, as the system does when the user ends
 * the projection.
 */
package id.devicelink

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager

class ConsentGrant : IMediaProjection.Stub() {
  private val callbacks = mutableListOf<IMediaProjectionCallback>()
  private var stopped = false

  /** The data of a RESULT_OK consent result. */
  fun result(): Intent = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder())

  override fun start(callback: IMediaProjectionCallback) { callbacks += callback }
  override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
  override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
  override fun stop() {
    if (stopped) return
    stopped = true
    callbacks.toList().forEach { it.onStop() }
  }
  override fun isValid() = !stopped
  override fun canProjectAudio() = false
  override fun canProjectVideo() = true
  override fun canProjectSecureVideo() = false
  override fun applyVirtualDisplayFlags(flags: Int) = flags
  override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
  override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
  override fun getTaskId() = -1
  override fun setTaskId(taskId: Int) {}
  override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
