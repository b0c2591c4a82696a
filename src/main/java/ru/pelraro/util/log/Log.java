package ru.pelraro.util.log;

/**
 * A class's log: writes to android.util.Log under the tag of the class's LogConfig, dropping
 * messages below its level. A class without LogConfig logs under its simple name from level D.
 */
public class Log {
    private final String tag;
    private final Level level;

    private Log(String tag, Level level) {
        this.tag = tag;
        this.level = level;
    }

    public static Log getLog(Class<?> clazz) {
        LogConfig config = clazz.getAnnotation(LogConfig.class);
        return config == null ? new Log(clazz.getSimpleName(), Level.D) : new Log(config.logTag(), config.logLevel());
    }

    public void v(String message) {
        write(Level.V, message);
    }

    public void d(String message) {
        write(Level.D, message);
    }

    public void d(String message, Throwable throwable) {
        write(Level.D, message + '\n' + android.util.Log.getStackTraceString(throwable));
    }

    public void i(String message) {
        write(Level.I, message);
    }

    public void w(String message) {
        write(Level.W, message);
    }

    private void write(Level messageLevel, String message) {
        if (messageLevel.compareTo(level) >= 0) {
            android.util.Log.println(messageLevel.getPriority(), tag, message);
        }
    }
}
