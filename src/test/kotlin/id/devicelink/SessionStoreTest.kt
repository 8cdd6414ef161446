package id.devicelink

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(DeviceRunner::class)
class SessionStoreTest {
  private val context = RuntimeEnvironment.getApplication()
  private val preferences = context.getSharedPreferences("device_link_session", Context.MODE_PRIVATE)

  @Test
  fun savedTokenReadsBackAndIsNotStoredPlain() {
    SessionStore(context).save("token-1")
    assertEquals("token-1", SessionStore(context).read())
    assertFalse(preferences.all.values.any { "token-1" in it.toString() })
  }

  @Test
  fun alteredCiphertextReadsNullAndClears() {
    SessionStore(context).save("token-1")
    val token = preferences.getString("token", null)!!
    preferences.edit().putString("token", (if (token[0] == 'A') "B" else "A") + token.drop(1)).commit()
    assertNull(SessionStore(context).read())
    assertTrue(preferences.all.isEmpty())
  }

  @Test
  fun nothingSavedOrClearedReadsNull() {
    assertNull(SessionStore(context).read())
    SessionStore(context).save("token-1")
    SessionStore(context).clear()
    assertNull(SessionStore(context).read())
  }
}
