/*
 * Asset kinds, each of which selects a cache folder and a remote download path.
 */
package chat.anti.helpers.assets

enum class AssetImageType { ACCESSORY, AVATAR, STICKER }
