package chat.anti.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import chat.anti.repositories.PrefsRepository;

public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || context == null) {
            return;
        }

        final String action = intent.getAction();
        if (action != null && (Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))) {

            Uri data = intent.getData();
            // The package name is the scheme-specific part of the package: URI. MY_PACKAGE_REPLACED
            // has no data URI: it is about this app itself.
            String packageName = data != null ? data.getSchemeSpecificPart() : context.getPackageName();
            if (packageName != null && packageName.equals("com.antiland")) {
                // the app has been updated
                PrefsRepository prefs = new PrefsRepository(context);
                // Cleared before the process ends, so the next start does not reuse it.
                prefs.resetRatingDefaults();

                // close the running activity and exit the process
                try {
                    Intent fin = new Intent("chat.anti.FINISH_MSACTIVITY");
                    // From API 34 on, the broadcast is restricted to this app's own package.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                        fin.setPackage("com.antiland");
                    }
                    context.sendBroadcast(fin);
                    // Ends the process right after sending, so later code never runs.
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
