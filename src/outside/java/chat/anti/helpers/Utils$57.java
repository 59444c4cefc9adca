package chat.anti.helpers;

import android.content.Context;
import android.os.Handler;

import chat.anti.objects.RegistrationException;
import chat.anti.repositories.PrefsRepository;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Save callback for the device record. Success does nothing; failure logs context and schedules a
 * retry.
 */
class Utils$57 implements SaveCallback {
    final ParseUser $user;
    final Context $context;
    final String $token;

    Utils$57(ParseUser $user, Context $context, String $token) {
        this.$user = $user;
        this.$context = $context;
        this.$token = $token;
    }

    @Override
    public void done(ParseException e) {
        if (e != null) {
            // Ids are attached only when the user and its object id are present.
            if ($user != null && $user.getObjectId() != null) {
                FirebaseCrashlytics.getInstance().setUserId($user.getObjectId());
                FirebaseAnalytics.getInstance($context).setUserId($user.getObjectId());
            }

            long regLongF = PrefsRepository.getInstance().getRegistrationLongF();
            FirebaseCrashlytics.getInstance().log("Error saving device");

            FirebaseCrashlytics.getInstance().log("Signup time: " + regLongF);
            // Milliseconds between the registration time stored in prefs and now.
            FirebaseCrashlytics.getInstance().log("Difference: " + (System.currentTimeMillis() - regLongF));
            FirebaseCrashlytics.getInstance().recordException(new RegistrationException(e.getMessage()));

            // new Handler() binds to the current thread's Looper and throws if that thread has
            // none.
            Handler handler = new Handler();
            handler.postDelayed(new Utils$57$1(this), 10000L);
        }
    }
}
