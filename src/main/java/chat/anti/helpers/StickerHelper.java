/*
 * Loads sticker bitmaps through one shared LRU cache and holds the sticker sets on offer and the
 * sets bought, as fetched from IAPRepository. loadStickerBitmap looks up the cache by name and
 * quality. On a miss it decodes either a bundled sticker or image bytes stored through DBHelper,
 * then caches the result. fetchStickers replaces both public lists when its callback runs.
 */
package chat.anti.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.newiap.Sticker;
import chat.anti.objects.AvailableStickersObject;
import chat.anti.objects.PurchasedStickersObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class StickerHelper {
    public static List purchasedStickers = new ArrayList<PurchasedStickersObject>();
    public static List availableStickers = new ArrayList<AvailableStickersObject>();

    /**
     * Created on first use by ensureCache and null until then, which is why clearCache and the
     * lookups check it.
     */
    private static LruCache cache;

    /**
     * Keeps the first bitmap stored under a key. Null bitmaps are skipped because LruCache rejects
     * null values, so a sticker that failed to load is looked up again on the next call.
     */
    private static void cacheBitmap(String name, Bitmap bitmap) {
        ensureCache();
        if (getCachedBitmap(name) != null) return;
        if (bitmap == null) return;
        if (cache != null) cache.put(name, bitmap);
    }

    public static void clearCache() {
        if (cache != null) cache.evictAll();
    }

    public static Bitmap loadStickerBitmap(String name, float quality, Context context) {
        // Each quality gets its own cache entry, so "wave" at 0.5f uses the key "wave_0.5".
        String cache_key = name + "_" + quality;
        DBHelper dbHelper = DBHelper.getInstance(context);
        Bitmap bitmap = getCachedBitmap(cache_key);

        if (bitmap == null) {
            // Bundled names are loaded by BitmapUtilsKt; other names are decoded from bytes kept
            // in the database, and a missing entry leaves bitmap null.
            if (Utils.bundledStickers.contains(name)) {
                bitmap = BitmapUtilsKt.loadStickerBitmap(name, context, quality);
            } else {
                byte[] decoded = dbHelper.getStickerImage(name);
                if (decoded != null) {
                    bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                }
            }
            cacheBitmap(cache_key, bitmap);
        }
        return bitmap;
    }

    private static Bitmap getCachedBitmap(String name) {
        ensureCache();
        return cache != null ? (Bitmap) cache.get(name) : null;
    }

    private static void ensureCache() {
        if (cache == null) {
            // Use a twentieth of the max heap, in kilobytes
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // With a 256 MB max heap, maxMemory is 262,144 KB and cacheSize is 13,107 KB.
            int cacheSize = maxMemory / 20;
            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Sizes are counted in KB to match the limit: a 512x512 ARGB_8888 bitmap takes
                    // 1,048,576 bytes, which is 1,024 units.
                    return value.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * Maps each available set as follows: idx becomes the name, items the sticker list, the
     * purchase flag goes to available, the karma price to count and the token price to size.
     */
    private static List toAvailableObjects(IAPResponse iapResponse) {
        List list = new ArrayList<AvailableStickersObject>();
        List<Sticker> availableSets = iapResponse.getStickers().getAvailableSets();

        for (Sticker s : availableSets) {
            AvailableStickersObject p = new AvailableStickersObject();
            p.setName(s.getIdx());
            p.setStickers(Arrays.asList(s.getItems()));
            p.setAvailable(s.isPurchased());
            p.setCount(s.getPriceKarma());
            p.setSize(s.getPriceTokens());
            list.add(p);
        }

        return list;
    }

    /**
     * Maps each purchased set to its pack id and its item list.
     */
    private static List toPurchasedObjects(IAPResponse iapResponse) {
        List list = new ArrayList<PurchasedStickersObject>();
        List<Sticker> purchasedSets = iapResponse.getStickers().getPurchasedSets();

        for (Sticker s : purchasedSets) {
            PurchasedStickersObject p = new PurchasedStickersObject();
            p.setStickers(Arrays.asList(s.getItems()));
            p.setPackId(s.getIdx());
            list.add(p);
        }

        return list;
    }

    /**
     * The callback assigns new lists instead of editing the old ones, so a caller still holding a
     * previous list keeps the old contents. Until the callback runs, both lists stay as they were.
     */
    public static void fetchStickers(Context context) {
        IAPRepository.Companion.get(context, new Function1<IAPResponse, Unit>() {
            @Override
            public Unit invoke(IAPResponse iapResponse) {
                availableStickers = toAvailableObjects(iapResponse);
                purchasedStickers = toPurchasedObjects(iapResponse);
                return null;
            }
        });
    }
}
