/*
 * Parses a mates payload map into three ProfileBasic lists and tags each profile with the state
 * that matches its list.
 */
package chat.anti.helpers.mates

import java.util.HashMap

data class MateResponse(
  private val total: Int,
  val mates: List<ProfileBasic>?,
  val awaiting: List<ProfileBasic>?,
  val requested: List<ProfileBasic>?
) {
  /**
   * A missing or non-list key gives a null list. A non-Int total, or any element that is not a
   * HashMap, throws.
   */
  constructor(map: Map<*, *>) : this(
    total = map["total"] as Int,
    mates = (map["mates"] as? List<*>)?.map { ProfileBasic.fromMap(it as HashMap<*, *>, MatePublicState.PAIRED) },
    awaiting = (map["awaiting"] as? List<*>)?.map { ProfileBasic.fromMap(it as HashMap<*, *>, MatePublicState.AWAITING) },
    requested = (map["requested"] as? List<*>)?.map { ProfileBasic.fromMap(it as HashMap<*, *>, MatePublicState.REQUESTED) }
  )

  companion object {
    // Any cast failure is printed and returned as null instead of thrown.
    fun fromObject(obj: Any) = runCatching {
      MateResponse(obj as HashMap<*, *>)
    }.onFailure {
      it.printStackTrace()
    }.getOrNull()
  }
}
