package chat.anti;

public final class BuildConfig {
}
