/* Stand-in for the platform's logger (kd.bos.logging.Log). */
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** Each {} in the message takes the next argument. */
    void info(String message, Object... args);

    void error(Throwable t);
}
