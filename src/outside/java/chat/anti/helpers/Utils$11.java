package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import chat.anti.helpers.menudialogue.CompliantReasonsMenuAlertDialog;
import chat.anti.objects.SProfile;

/**
 * Click handler that swaps the options menu for the complaint-reason menu. Utils$11$1 forwards the
 * chosen reason to banUser.
 */
class Utils$11 implements View.OnClickListener {
    final AlertDialog $menuOptions;
    final boolean $periodBanAllowed;
    final boolean $targetPremium;
    final SProfile $profile;
    final String $userId;
    final Activity $activity;

    Utils$11(AlertDialog $menuOptions, boolean $periodBanAllowed, boolean $targetPremium, SProfile $profile, String $userId, Activity $activity) {
        this.$menuOptions = $menuOptions;
        this.$periodBanAllowed = $periodBanAllowed;
        this.$targetPremium = $targetPremium;
        this.$profile = $profile;
        this.$userId = $userId;
        this.$activity = $activity;
    }

    @Override
    public void onClick(View v) {
        $menuOptions.cancel();
        // $periodBanAllowed fills the first slot, where Utils$10 passes the reporter's premium
        // flag.
        new CompliantReasonsMenuAlertDialog($periodBanAllowed, $targetPremium, new Utils$11$1(this)).create($activity).show();
    }
}
