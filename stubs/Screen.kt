/*
 * Stand-in for the device's screen under Robolectric: the ImageReader that receives the display's
 * content gets the picture in `picture`, scaled to the image size, with each row padded beyond the
 * width as a device may pad it. refresh() draws the screen once more, which gives one new image.
 */
package id.devicelink

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader

@Implements(className = "android.media.ImageReader\$SurfaceImage")
class Screen : ShadowImageReader.ShadowSurfaceImage() {
  @Implementation
  protected fun getPlanes(): Array<Image.Plane> {
    val stride = width + PADDING
    val pixels = IntArray(stride * height)
    Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture!!.path), width, height, true)
      .getPixels(pixels, 0, stride, 0, 0, width, height)
    val buffer = ByteBuffer.allocateDirect(pixels.size * 4)
    Bitmap.createBitmap(pixels, stride, height, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(buffer)
    buffer.rewind()
    return arrayOf(object : Image.Plane() {
      override fun getRowStride() = stride * 4
      override fun getPixelStride() = 4
      override fun getBuffer() = buffer
    })
  }

  /** Notes the surface of each new ImageReader, which is where the screen is drawn. */
  @Implements(ImageReader::class)
  class Reader : ShadowImageReader() {
    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { surface = it }
  }

  companion object {
    private const val PADDING = 16
    var picture: File? = null
    var surface: Surface? = null

    fun refresh() = surface!!.run { unlockCanvasAndPost(lockCanvas(null)) }
  }
}
