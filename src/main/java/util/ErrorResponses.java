/*
 * Turns a Throwable into the three-item list sent back when a channel call fails: the simple class
 * name, toString, and a text with the cause and the full stack trace.
 */
package util;

import android.util.Log;

import java.util.ArrayList;

/** The reply to a channel message whose call threw: code, message and details. */
public final class ErrorResponses {
    public static ArrayList<Object> wrapError(Throwable exception) {
        // For new IllegalStateException("busy") the items are "IllegalStateException",
        // "java.lang.IllegalStateException: busy", and "Cause: null, Stacktrace: " followed by the
        // trace.
        ArrayList<Object> errorList = new ArrayList<>(3);
        errorList.add(exception.getClass().getSimpleName());
        errorList.add(exception.toString());
        errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        return errorList;
    }
}
