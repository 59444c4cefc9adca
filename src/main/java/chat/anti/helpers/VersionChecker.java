package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;

import com.antiland.R;
import com.parse.ParseConfig;

/**
 * Offers the store listing when the Parse config names a newer version code
 * ("androidLatestVersion") than the installed one. Asked at most once per process.
 */
public class VersionChecker {

    private static boolean asked = false;

    public static void check(Activity activity) {
        if (asked) {
            return;
        }
        try {
            long latest = ParseConfig.getCurrentConfig().getLong("androidLatestVersion", 0L);
            long installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
            if (latest <= installed) {
                return;
            }
            asked = true;
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.NEW_VERSION_AVAILABLE)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> KUtilsKt.openPlayStoreListing(activity))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
