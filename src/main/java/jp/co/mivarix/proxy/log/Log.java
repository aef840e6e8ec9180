package jp.co.mivarix.proxy.log;

/**
 * android.util.Log wrapper
 * 
 */
public class Log {

    private Log() {}

    private static String buildTag() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Every public method here calls buildTag directly, so frame 4 sits at the same depth for
        // each. Adding another call level changes which method the tag names. Math.min keeps a
        // short stack from indexing past its end.
        StackTraceElement latest = stack[Math.min(4, stack.length - 1)];

        // Example tag: "Thread(12):jp.co.mivarix.proxy.AmacheAuthHelper.dump".
        return new StringBuilder().append("Thread(").append(Thread.currentThread().getId()).append(")").append(":")
                .append(latest.getClassName()).append(".").append(latest.getMethodName()).toString();
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     * 
     * @param message The message you would like logged.
     */
    public static void debug(String message) {
        android.util.Log.d(buildTag(), message);
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     * 
     * @param message The message you would like logged.
     * @param t The throwable you would like logged.
     */
    public static void debug(String message, Throwable t) {
        android.util.Log.d(buildTag(), message, t);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     * 
     * @param message The message you would like logged.
     * @param t The throwable you would like logged.
     */
    public static void error(String message, Throwable t) {
        android.util.Log.e(buildTag(), message, t);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message.
     * 
     * @param message The message you would like logged.
     */
    public static void fatal(String message) {
        // fatal logs at ERROR level, the same level as error. There is no separate fatal level.
        android.util.Log.e(buildTag(), message);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     * 
     * @param message The message you would like logged.
     * @param t The throwable you would like logged.
     */
    public static void fatal(String message, Throwable t) {
        android.util.Log.e(buildTag(), message, t);
    }

    /**
     * Send a {@link android.util.Log#INFO} log message.
     * 
     * @param message The message you would like logged.
     */
    public static void info(String message) {
        android.util.Log.i(buildTag(), message);
    }

    /**
     * Send a {@link android.util.Log#INFO} log message and log the exception.
     * 
     * @param message The message you would like logged.
     * @param t The throwable you would like logged.
     */
    public static void info(String message, Throwable t) {
        android.util.Log.i(buildTag(), message, t);
    }

    /**
     * trace logs at DEBUG level, the same level as debug.
     */
    public static void trace(String message) {
        android.util.Log.d(buildTag(), message);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     * 
     * @param message The message you would like logged.
     */
    public static void warn(String message) {
        android.util.Log.w(buildTag(), message);
    }
}
