package chat.anti.apiv2.common

import androidx.core.content.pm.PackageInfoCompat
import chat.anti.MainApplication
import okhttp3.Interceptor

/**
 * Sends the app's version in the headers the Parse client sends it in, since the v2 calls do not
 * go through that client. It reads them from the running application.
 */
val versionInterceptor = Interceptor { chain ->
    val context = MainApplication.getAppContext()
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    chain.proceed(
        chain.request().newBuilder()
            .header("X-Parse-App-Build-Version", PackageInfoCompat.getLongVersionCode(info).toString())
            .header("X-Parse-App-Display-Version", info.versionName.orEmpty())
            .build()
    )
}
