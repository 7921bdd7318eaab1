/*
 * Filters log messages against a level kept in Java and forwards the ones that pass, with their
 * tag, to BradeRoSdkLib. setLogLevel updates both the local threshold and the library's.
 * Exceptions are logged as stack trace text, and binaryToString gives a short hex dump of byte
 * payloads.
 */
package com.bradero.ghsdk;

import java.io.PrintWriter;
import java.io.StringWriter;

class Logger {
    /**
     * Starts at None (0), and the least verbose message level is Fatal (1), so nothing is
     * forwarded until setLogLevel raises it.
     */
    static private int _logLevel = Types.LogLevel.kLogLevelNone.toInt();

    static public void setLogLevel(Types.LogLevel logLevel) {
        _logLevel = logLevel.toInt();
        BradeRoSdkLib.LoggerSetLogLevel(logLevel.toInt());
    }

    static public Types.LogLevel getLogLevel() {
        return Types.LogLevel.fromInt(_logLevel);
    }

    static public void fatal(String tag, String msg) {
        _log(Types.LogLevel.kLogLevelFatal, tag, msg);
    }

    static public void error(String tag, String msg) {
        _log(Types.LogLevel.kLogLevelError, tag, msg);
    }

    static public void error(String tag, Exception e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Logger.error(tag, sw.toString());
    }

    static public void warn(String tag, String msg) {
        _log(Types.LogLevel.kLogLevelWarn, tag, msg);
    }

    static public void info(String tag, String msg) {
        _log(Types.LogLevel.kLogLevelInfo, tag, msg);
    }

    static public void debug(String tag, String msg) {
        _log(Types.LogLevel.kLogLevelDebug, tag, msg);
    }

    /**
     * Prints at most 64 bytes, 16 per line, each as two hex digits and a space; 100 bytes give
     * four lines followed by "... and 36 bytes more".
     */
    static public String binaryToString(byte[] data) {
        StringBuilder sb = new StringBuilder();

        final int rows = 4;
        final int columns = 16;
        // rows*columns

        int maxValues = rows * columns;
        for (int i = 0; i < Math.min(maxValues, data.length); ++i) {
            if (i > 0 && i % columns == 0) {
                sb.append("\n");
            }
            sb.append(String.format("%02x ", data[i]));
        }

        int rest = data.length - maxValues;
        if (rest > 0) {
            sb.append(String.format("\n... and %d bytes more", rest));
        }

        return sb.toString();
    }

    static private void _log(Types.LogLevel logLevel, String tag, String msg) {
        // Lower numbers are more severe: with the threshold at Warn (3), Fatal, Error and Warn
        // pass while Info (4) is dropped.
        if (logLevel.toInt() <= _logLevel) {
            // Each % is doubled, so "50%" is sent as "50%%".
            BradeRoSdkLib.LoggerLog(logLevel.toInt(), tag, msg.replace("%", "%%"));
        }
    }
}
