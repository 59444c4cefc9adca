package chat.anti.apiv2.common

import androidx.core.content.pm.PackageInfoCompat
import com.parse.Parse
import okhttp3.Interceptor

/**
 * Sends the app's version in the headers the Parse client sends it in, since the v2 calls do not
 * go through that client. Parse must be initialized first.
 */
val versionInterceptor = Interceptor { chain ->
    val context = Parse.getApplicationContext()
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    chain.proceed(
        chain.request().newBuilder()
            .header("X-Parse-App-Build-Version", PackageInfoCompat.getLongVersionCode(info).toString())
            .header("X-Parse-App-Display-Version", info.versionName.orEmpty())
            .build()
    )
}
