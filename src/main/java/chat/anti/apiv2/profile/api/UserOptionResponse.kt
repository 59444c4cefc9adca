/*
 * Gson model of the options reply, in which each requested key maps to a nullable UserOption
 * holding its state and whether the user may change it.
 */
package chat.anti.apiv2.profile.api

import com.google.gson.annotations.SerializedName

/**
 * Response payload for profile.options endpoint.
 */
data class UserOptionResponse(
    @SerializedName("ab.android.supermessages") var superMessagesAb: UserOption<Boolean>?,
    @SerializedName("ab.android.send.ui") var chatInputUiAb: UserOption<Boolean>?,
    @SerializedName("hideMates") var hideMates: UserOption<Boolean>?
) {
  /**
   * Generic over the state type; all three fields above use Boolean, and canChangeSince may be
   * null.
   */
  data class UserOption<T>(
      @SerializedName("option") var option: String,
      @SerializedName("state") var state: T,
      @SerializedName("canChange") var canChange: Boolean,
      @SerializedName("canChangeSince") var canChangeSince: String?
  )
}
