// Stand-in for the push SDK's logger, in the argument-less form its internals call: logs nothing.
package cn.jpush.android.util;

public class Logger {
    public static void debug() {
    }

    public static void error() {
    }

    public static void info() {
    }

    public static void warn() {
    }

    public static void verbose() {
    }

    public static void logException() {
    }
}
