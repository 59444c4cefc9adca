package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import chat.anti.helpers.menudialogue.CompliantReasonsMenuAlertDialog;
import chat.anti.objects.SProfile;

/**
 * Click handler that swaps the options menu for the complaint-reason menu. Utils$10$1 forwards the
 * chosen reason to reportProfile.
 */
class Utils$10 implements View.OnClickListener {
    final AlertDialog $menuOptions;
    final boolean $reporterPremium;
    final boolean $targetPremium;
    final String $userId;
    final SProfile $profile;
    final Activity $activity;

    Utils$10(AlertDialog $menuOptions, boolean $reporterPremium, boolean $targetPremium, String $userId, SProfile $profile, Activity $activity) {
        this.$menuOptions = $menuOptions;
        this.$reporterPremium = $reporterPremium;
        this.$targetPremium = $targetPremium;
        this.$userId = $userId;
        this.$profile = $profile;
        this.$activity = $activity;
    }

    @Override
    public void onClick(View v) {
        // Cancel the options menu first so it is not left open under the reason menu.
        $menuOptions.cancel();
        new CompliantReasonsMenuAlertDialog($reporterPremium, $targetPremium, new Utils$10$1(this)).create($activity).show();
    }
}
