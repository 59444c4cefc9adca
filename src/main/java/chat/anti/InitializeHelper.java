package chat.anti;

import android.app.Application;

import com.parse.Parse;

import okhttp3.HttpUrl;

/**
 * Starts the Parse client and holds the support state the screens read.
 * <p>
 * The Parse server address comes from the system property {@code parse_server_url}; where it is
 * not set, the server the app names stays. The app's other server addresses follow the same
 * setting through {@link #serverUrl}.
 */
public class InitializeHelper {

    private static final String SERVER_SETTING = "parse_server_url";
    private static final String DEFAULT_SERVER = "https://mobile-elb.chatexample.example//";

    /** False turns the app off on this device (set for emulators before initialize). */
    public static boolean enabled = true;
    /** True once initialize ran on an enabled device. */
    public static boolean initialized = false;
    public static boolean fullSupport = false;
    public static boolean limitedSupport = false;

    /**
     * Parse is set up on every device, so a forced initialization later still has a client; the
     * support flags are raised only where the app is enabled.
     */
    public static void initialize(Application application) {
        Parse.initialize(new Parse.Configuration.Builder(application)
                .applicationId("antiAppId")
                .clientKey("antiClientKey")
                .server(serverUrl("./", DEFAULT_SERVER))
                .build());
        initialized = enabled;
        fullSupport = enabled;
    }

    /**
     * The address at this path (relative to the Parse server address, e.g. "/v2/") on the server of
     * the setting; where the setting is not set, the given address the code names.
     */
    public static String serverUrl(String path, String named) {
        String server = System.getProperty(SERVER_SETTING);
        return server == null || server.isEmpty() ? named : HttpUrl.get(server).resolve(path).toString();
    }
}
