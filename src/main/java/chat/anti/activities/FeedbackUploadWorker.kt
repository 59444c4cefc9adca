/*
 * Sends a user's feedback message with up to five attachments as a background WorkManager job.
 * doWork reads the subject, body and attachment URIs from its input data and uploads each readable
 * attachment as a ParseFile. It then calls the sendFeedback cloud function with the text, device
 * details, current user's objectId, app version code and the saved files. Attachments are read
 * through the ContentResolver and checked against a 25 MB limit, both by their declared size and
 * while streaming. An oversize file fails the job for good, while other errors ask WorkManager to
 * retry until the attempt count reaches 3.
 */
package chat.anti.activities

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import chat.anti.helpers.Utils
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseUser
import com.parse.SaveCallback
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class FeedbackUploadWorker(appContext: Context, params: WorkerParameters)
    : CoroutineWorker(appContext, params) {

    /**
     * Runs on Dispatchers.IO because the cursor queries and stream reads below block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        // Gives up without sending once runAttemptCount reaches 3.
        if (runAttemptCount >= 3) return@withContext Result.failure()

        // Missing keys become empty strings or an empty list, so feedback without attachments is
        // still sent.
        val subject = inputData.getString("key_subject") ?: ""
        val body    = inputData.getString("key_body")    ?: ""
        val uris    = inputData
            .getStringArray("key_uris")?.toList() ?: emptyList()


        try {
            val contentResolver = applicationContext.contentResolver
            val user = ParseUser.getCurrentUser()
            // Empty when no user is logged in.
            val deviceId = user?.objectId ?: ""
            val osVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
            val hardware = "${Build.MANUFACTURER} ${Build.MODEL}"

            // Attachments are saved before the cloud call so the payload carries stored files. A
            // failed upload throws, the whole job retries, and every attachment is uploaded again.
            val filesList = convertAndUploadAttachments(contentResolver, uris.map { Uri.parse(it) })

            val payload = mapOf(
                "subject"    to subject,
                "body"       to body,
                "osVersion"  to osVersion,
                "hardware"   to hardware,
                "deviceId"   to deviceId,
                "files" to filesList,
                "v"  to Utils.getAppVersionCode(applicationContext).toString()
            )

            callCloudFunctionSuspend("sendFeedback", payload)

            Result.success()
        } catch (e: Exception) {
            // The size checks throw IllegalArgumentException, and retrying would hit the same file
            // again, so that case fails. Other errors, such as a ParseException, are retried.
            if (e is IllegalArgumentException) Result.failure() else Result.retry()
        }
    }

    companion object {

    }

    private suspend fun convertAndUploadAttachments(
        resolver: ContentResolver,
        uris: List<Uri>
    ): List<ParseFile> {
        if (uris.isEmpty()) return emptyList()

        // Convert up to 5
        val parseFiles = uris.take(5).mapIndexedNotNull { index, uri ->
            val displayName = getDisplayName(resolver, uri)
            val ext = getFileExtension(displayName)
            val fileName = "contactUsMail_${index}${ext}"

            // 25 × 1024 × 1024 = 26,214,400 bytes.
            val bytes = readFileBytes(resolver, uri, maxBytes = 25L * 1024 * 1024)
            // A file with no content, or whose stream could not be opened, is dropped instead of
            // uploaded.
            if (bytes.isEmpty()) null else ParseFile(fileName, bytes)
        }

        // Saves the files one after another, each waiting for its callback; the first error stops
        // the rest.
        val savedList = parseFiles.map { parseFile ->
            saveParseFile(parseFile)
            parseFile
        }
        return savedList
    }

    /**
     * Takes everything from the first dot: "photo.jpg" gives ".jpg" and "a.b.pdf" gives ".b.pdf".
     * "name." gives "", and so does any extension longer than 10 characters.
     */
    private fun getFileExtension(fileName: String?): String {
        if (fileName.isNullOrBlank()) return ""
        val dot = fileName.indexOf('.')
        if (dot == -1 || dot == fileName.lastIndex) return ""
        val ext = fileName.substring(dot)
        return if (ext.length <= 10) ext else ""
    }

    private fun getDisplayName(resolver: ContentResolver, uri: Uri): String? {
        // Returns null when the query gives no cursor, has no display-name column or has no rows.
        val cursor = resolver.query(uri, null, null, null, null) ?: return null
        cursor.use {
            val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx == -1) return null
            if (!it.moveToFirst()) return null
            return it.getString(idx)
        }
    }

    private fun getFileSize(resolver: ContentResolver, uri: Uri): Long? {
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (idx == -1) return null
            if (!cursor.moveToFirst()) return null
            val size = cursor.getLong(idx)
            // A size of zero or less counts as unknown, so only the streaming check applies.
            return if (size > 0) size else null
        }
        return null
    }


    private fun readFileBytes(resolver: ContentResolver, uri: Uri, maxBytes: Long): ByteArray {
        val declaredSize = getFileSize(resolver, uri)
        // Fails before any bytes are read when the provider reports a size over the limit.
        if (declaredSize != null && declaredSize > maxBytes) {
            throw IllegalArgumentException("File too big: $declaredSize > $maxBytes")
        }

        resolver.openInputStream(uri)?.use { input ->
            val baos = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            var readTotal = 0L
            // Also catches providers that report no size or a wrong one; reaching 26,214,401 bytes
            // throws.
            while (true) {
                val n = input.read(buffer)
                // read() returns -1 at end of stream; a 0 also ends the loop.
                if (n <= 0) break
                readTotal += n
                if (readTotal > maxBytes) {
                    throw IllegalArgumentException("File exceeds limit $maxBytes")
                }
                baos.write(buffer, 0, n)
            }
            return baos.toByteArray()
        }
        // Reached when openInputStream returns null; the caller drops the empty result.
        return ByteArray(0)
    }

    /**
     * Turns the callback-based saveInBackground into a suspend call, resuming with the callback's
     * exception if one is given.
     */
    private suspend fun saveParseFile(file: ParseFile) =
        suspendCancellableCoroutine<Unit> { cont ->
            file.saveInBackground(SaveCallback { e -> if (e != null) cont.resumeWithException(e) else cont.resume(Unit) })
        }




    /**
     * Suspends until the callback fires; doWork ignores the returned result and relies only on the
     * absence of an exception.
     */
    private suspend fun callCloudFunctionSuspend(name: String, params: Map<String, Any?>): Any? =
        suspendCancellableCoroutine { cont ->
            ParseCloud.callFunctionInBackground(name, params, object : FunctionCallback<Any?> {
                override fun done(result: Any?, e: ParseException?) {
                    if (e != null) cont.resumeWithException(e) else cont.resume(result)
                }
            })
        }
}
