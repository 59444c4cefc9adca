// Stand-in for the app server's password-recovery checks: computed from Backend's state.
package backend;

import com.google.gson.JsonObject;

final class RecoverFunctions {
    private RecoverFunctions() {
    }

    static void register(Backend backend) {
        // RecoverPasswordActivity saves a Passwords object {username, phone, deviceId, ips, ids}; the
        // account is the user with this phone, else the one with this username. The error texts are
        // the ones it looks for: "validation failed" (a phone that is not +digits: it retries without
        // it) and "couldnt find username".
        backend.beforeSave("Passwords", (user, fields) -> {
            String phone = Functions.string(fields, "phone");
            if (phone != null && !phone.matches("\\+[0-9]+")) throw new Backend.ParseError(142, "validation failed: phone");
            JsonObject account = phone == null ? null : Functions.userWhere(backend, "phone", Functions.digits(phone), null);
            if (account == null) account = backend.userNamed(String.valueOf(Functions.string(fields, "username")));
            if (account == null) throw new Backend.ParseError(141, "couldnt find username");
            fields.add("user", Functions.pointer("_User", account));
            return null;
        });
    }
}
