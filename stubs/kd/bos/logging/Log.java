// Stand-in for the host platform's Log: a logger; "{}" in a message is filled with the next argument.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(String message, Throwable t);
}
