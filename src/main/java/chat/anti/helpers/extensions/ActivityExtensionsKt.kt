/*
 * Reads a Parcelable intent extra. It uses the class-typed lookup on Android 13 and later, and the
 * untyped lookup on older versions.
 */
@file:JvmName("ActivityExtensionsKt")
package chat.anti.helpers.extensions

import android.content.Intent
import android.os.Build
import android.os.Parcelable

fun <T : Parcelable> getParcelableExtraCompat(intent: Intent, key: String, clazz: Class<T>) : Parcelable? {
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    intent.getParcelableExtra(key, clazz)
  } else {
    intent.getParcelableExtra(key)
  }
}
