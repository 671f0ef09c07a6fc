/*
 * Keeps diagnostic flags for SDK startup and sessions, and forwards problems to one optional
 * PhoenixErrorListener. The setters record progress as PhoenixCloud and other classes reach init,
 * deserialization and session start. getDetails renders those flags plus the debug text, and the
 * check and report methods call the listener only when one is set.
 */
package com.miterix;

import com.miterix.interfaces.PhoenixErrorListener;

public class PhoenixErrorChecker {
    private static boolean initCalled = false;
    private static boolean sessionManDeserialized = false;
    private static boolean sessionStarted = false;
    private static String debugSessionInfo = "";
    private static Session lastSession = null;
    private static PhoenixErrorListener listener = null;

    public static void checkAfterMultiTaskInSession(Session lastSession) {
        if (listener == null) {
            return;
        }
        if (lastSession == null) {
            // The parameter shadows the static field. resumeSession passes the session that
            // start() just returned.
            listener.onError("start error, no current session", getDetails(), new Exception());
        }
    }

    public static void checkBeforeMultitask(SessionMan sessionMan) {
        if (listener == null) {
            return;
        }
        // Passes only when SessionMan has a current session and a non-empty session list; any
        // other case is reported.
        if (sessionMan.getCurrentSession() != null && sessionMan.getSessions().size() != 0) {
            return;
        }
        listener.onError("pause error, no current session ", getDetails(), new Exception());
    }

    public static void debugStartSession(String t) {
        debugSessionInfo = t;
    }

    public static String getDetails() {
        String lastSessionID = "";
        Session session = lastSession;
        if (session != null) {
            lastSessionID = session.ID;
        }
        // e.g. " init:true deserialized:false startedSession:true currentSession:" followed by a
        // newline and the debug text. The ID is empty when no session has been recorded.
        String message = " init:" + initCalled + " deserialized:" + sessionManDeserialized + " startedSession:" + sessionStarted + " currentSession:" + lastSessionID;
        return message + "\n" + debugSessionInfo;
    }

    public static void initializePhoenixCalled() {
        initCalled = true;
    }

    public static void logErrorSessionManData(long last, int size) {
        if (listener == null) {
            return;
        }
        listener.onError("SessionMan null current session", "last:" + last + " index:" + size, new Exception());
    }

    public static void onException(String function, String message, Exception e) {
        PhoenixErrorListener phoenixErrorListener = listener;
        if (phoenixErrorListener == null) {
            return;
        }
        phoenixErrorListener.onError(function, message, e);
    }

    public static void sessionManDeserialized() {
        sessionManDeserialized = true;
    }

    public static void setListener(PhoenixErrorListener errorListener) {
        listener = errorListener;
    }

    public static void startSessionCalled(Session session) {
        sessionStarted = true;
        lastSession = session;
    }
}
