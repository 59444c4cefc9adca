/*
 * Holds one accessory's placement on an avatar as Gson reads it from JSON keys avatar, accesorie,
 * x, y, w, h, r, rx and ry.
 */
package chat.anti.objects

import com.google.gson.annotations.SerializedName

class AccesoriePosition(
    @SerializedName("avatar") val avatar: String,
    @SerializedName("accesorie") val accesorie: String,
    @SerializedName("x") val x: Double,
    @SerializedName("y") val y: Double,
    @SerializedName("w") val w: Double,
    @SerializedName("h") val h: Double,
    @SerializedName("r") val r: Double,
    @SerializedName("rx") val rx: Double,
    @SerializedName("ry") val ry: Double
)
