// Stand-in for the app server's functions behind the settings screens: feedback, receipts and log
// dumps, and the e-mail verification link. Each stores what it was sent, for the people who read it.
package backend;

import com.google.gson.JsonObject;

final class SettingsFunctions {
    private SettingsFunctions() {
    }

    static void register(Backend backend) {
        // FeedbackUploadWorker: subject, body, osVersion, hardware, deviceId, files (saved ParseFiles), v.
        backend.function("sendFeedback", (user, params) -> {
            String subject = Functions.string(params, "subject");
            if (subject == null || subject.isBlank()) throw new Backend.ParseError(142, "subject is required");
            return kept(backend, "Feedback", user, params);
        });

        // SecretMenuActivity's log dump {data} and Utils.sendReceipts {data, androidFlavor}.
        backend.function("sendReceipts", (user, params) -> {
            Functions.signedIn(user);
            if (Functions.string(params, "data") == null) throw new Backend.ParseError(142, "data is required");
            return kept(backend, "Receipts", user, params);
        });

        // UserSettings: {email, version}; the link goes to the signed-in user's own, unverified address.
        backend.function("v2:profile.resendEmailVerification", (user, params) -> {
            Functions.signedIn(user);
            String email = Functions.string(params, "email");
            if (email == null || !email.equalsIgnoreCase(Functions.string(user, "email"))) {
                throw new Backend.ParseError(142, "email does not match the account");
            }
            if (user.has("emailIsVerified") && user.get("emailIsVerified").getAsBoolean()) {
                throw new Backend.ParseError(142, "email already verified");
            }
            return kept(backend, "EmailVerifications", user, params);
        });
    }

    /** Stores the request under the class, with who sent it; answers the new object's id. */
    private static JsonObject kept(Backend backend, String className, JsonObject user, JsonObject params) {
        JsonObject fields = params.deepCopy();
        if (user != null) fields.add("user", Functions.pointer("_User", user));
        JsonObject answer = new JsonObject();
        answer.add("objectId", backend.create(className, fields).get("objectId"));
        return answer;
    }
}
