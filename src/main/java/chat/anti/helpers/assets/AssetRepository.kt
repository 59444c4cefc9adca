/*
 * Loads asset images from bundled assets or the disk cache first; otherwise it downloads the PNG
 * into the cache and decodes it from there. loadOrDownload and loadInto answer at once on a hit.
 * On a miss they download on a three-thread pool and post the result to the main thread.
 * getImageSync downloads inside a coroutine and returns the bitmap. downloadAllAndNotify runs it
 * for a whole list in parallel and calls back on the main thread once all are done.
 */
package chat.anti.helpers.assets

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssetRepository(private val context: Context) {
    private val imageCache = AssetImageCache(context)

    /**
     * Caps loadOrDownload downloads at three concurrent requests; further requests wait in the
     * pool's queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    fun downloadAllAndNotify(itemList: List<AssetRepositoryItem>, onLoadFinished: () -> Unit) {
        // getImageSync turns download failures into null, so one failed item does not stop the
        // others. The results are discarded, and onLoadFinished fires whether or not every image
        // arrived.
        CoroutineScope(Dispatchers.IO).launch {
            itemList.map {
                async {
                    getImageSync(it)
                }
            }.awaitAll()

            withContext(Dispatchers.Main) {
                onLoadFinished()
            }
        }
    }

    /**
     * On a miss the bitmap is set later, on the main thread, and a failed download leaves the view
     * unchanged.
     */
    fun loadInto(assetRepositoryItem: AssetRepositoryItem, imageView: ImageView) {
        loadOrDownload(assetRepositoryItem) {
            imageView.setImageBitmap(it)
        }
    }

    /**
     * The local lookup, including any disk decode, runs on the caller's thread, and on a hit the
     * callback runs synchronously there.
     */
    fun loadOrDownload(assetRepositoryItem: AssetRepositoryItem, callback: AssetImageRepositoryCallback) {
        val bitmap = assetRepositoryItem.loadBitmap(context, imageCache)
        if (bitmap != null) {
            callback.onImageLoaded(bitmap)
            return
        }
        return executor.execute {
            downloadToCache(assetRepositoryItem, callback)
        }
    }

    /**
     * Returns null when the download or decode fails.
     */
    suspend fun getImageSync(item: AssetRepositoryItem): Bitmap? =
        withContext(Dispatchers.IO) {
            val bitmap = item.loadBitmap(context, imageCache)
            if (bitmap != null) return@withContext bitmap
            try {
                // Reads the whole response into memory and overwrites any existing cache file. The
                // bitmap is then decoded from that file.
                URL(item.buildUrl()).openStream().use { file ->
                    FileOutputStream(imageCache.getFile(item.getType(), item.getCacheKey()), false).use {
                        it.write(file.readBytes())
                        it.flush()
                    }
                }
                imageCache.loadCachedBitmap(item.getType(), item.getCacheKey())
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().log("Error downloading asset blocking! file ${item.getFileName()}")
                FirebaseCrashlytics.getInstance().recordException(e)
                null
            }
        }

    private fun downloadToCache(item: AssetRepositoryItem, callback : AssetImageRepositoryCallback) {
        try {
            URL(item.buildUrl()).openStream().use { file ->
                FileOutputStream(imageCache.getFile(item.getType(), item.getCacheKey()), false).use {
                    it.write(file.readBytes())
                    it.flush()
                }
            }
            Log.d("Repo!", item.getCacheKey())
            // Posting to the main looper lets callbacks touch views, so the cache decode in
            // notifyCallback also runs on the main thread.
            Handler(Looper.getMainLooper()).post {
                notifyCallback(callback, item)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error downloading asset file ${item.getFileName()}")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun notifyCallback(callback : AssetImageRepositoryCallback, item: AssetRepositoryItem){
        callback.onImageLoaded(imageCache.loadCachedBitmap(item.getType(), item.getCacheKey()))
    }

    /**
     * Remote accessory files live under "accs", unlike the local "accessories" folder. The remote
     * name comes from getFileName, not from getCacheKey.
     */
    private fun AssetRepositoryItem.buildUrl(): String {
        val kind = when (getType()) {
            AssetImageType.STICKER  -> "stickers"
            AssetImageType.AVATAR -> "avatars"
            AssetImageType.ACCESSORY -> "accs"
        }
        return "https://gfx.example//$kind/${getFileName()}"
    }
}
