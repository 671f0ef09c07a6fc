/*
 * Reduces a raw thread-dump stream to a short main-thread trace and an ANR name, then escapes both
 * for embedding in JSON. parseAndSanitizeStream reads the lines once. It uses isAppFrame to tell
 * app frames from runtime and platform frames and stripFramePrefix to turn a frame line into a
 * name, then passes both results through sanitizeForJson. Read errors and a null stream produce an
 * ANRData value rather than an exception.
 */
package com.miterix.CrashANRLogging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses and sanitizes ANR trace data from ApplicationExitInfo.
 *
 * Extracts the main-thread frames:
 *
 * 1. The first up to 3 frames of the main thread are always kept. The first
 *    non-system frame among them becomes the ANR name.
 * 2. If no app frame was found yet, further system frames are skipped (giving up
 *    after 100 lines) until the first app frame; from there up to 15 frames are
 *    kept, stopping at the next thread header.
 *
 * The resulting name and trace are escaped for JSON embedding.
 */
public class StackTraceProcessor {

    /**
     * MAX_FRAMES caps the frames kept in appLines, LOOP_THRESHOLD caps main-thread lines read
     * while no app frame is known, and EXCEPTION_NAME_BUDGET caps the leading frames kept in
     * headerLines.
     */
    private static final int MAX_FRAMES        = 15;
    private static final int LOOP_THRESHOLD    = 100;
    private static final int EXCEPTION_NAME_BUDGET = 3;

    /**
     * Strips the frame prefix and treats anything outside the listed runtime and platform packages
     * and system library paths as app code. For example, "at
     * android.os.Looper.loop(Looper.java:288)" is a system frame and "at
     * com.example.Foo.bar(Foo.java:10)" is an app frame.
     */
    private static boolean isAppFrame(String trimmed) {
        String cmp = trimmed.startsWith("at ") ? trimmed.substring(3) :
                     trimmed.startsWith("native:") ? trimmed.substring(7) : trimmed;
        cmp = cmp.trim();
        return !( cmp.startsWith("java.")
                || cmp.startsWith("javax.")
                || cmp.startsWith("android.")
                || cmp.startsWith("com.android.")
                || cmp.startsWith("dalvik.")
                || cmp.startsWith("sun.")
                || cmp.startsWith("com.sun.")
                || cmp.contains("/apex/")
                || cmp.contains("/system/")
                || cmp.contains("/vendor/")
                || cmp.contains("libart.so")
                || cmp.contains("libc.so")
        );
    }

    /**
     * Unlike isAppFrame, this does not trim after removing the prefix, so a native frame keeps the
     * text exactly as it followed "native:".
     */
    private static String stripFramePrefix(String trimmed) {
        if (trimmed.startsWith("at ")) return trimmed.substring(3);
        if (trimmed.startsWith("native:")) return trimmed.substring(7);
        return trimmed;
    }

    public static class ANRData {
        public final String name;
        public final String stackTrace;

        public ANRData(String name, String stackTrace) {
            this.name = name;
            this.stackTrace = stackTrace;
        }
    }

    /**
     * Parse and sanitize a raw trace input stream in a single pass.
     * Produces JSON-safe output (special characters escaped).
     *
     * @param inputStream the raw trace input (from ApplicationExitInfo.getTraceInputStream)
     * @return ANRData with name and sanitized stackTrace
     */
    public static ANRData parseAndSanitizeStream(InputStream inputStream) {
        if (inputStream == null) return new ANRData("Unknown ANR", "");

        List<String> headerLines = new ArrayList<>(3);
        List<String> appLines = new ArrayList<>(MAX_FRAMES);

        String anrName = "Unknown ANR";
        // inMainThread turns on at the main thread header and foundAppFrames after the first app
        // frame. skippedSystemFrames records system frames dropped before it, and
        // totalAppLinesRead counts every main-thread line, frame or not.
        boolean inMainThread = false;
        boolean foundAppFrames = false;
        boolean skippedSystemFrames = false;
        int totalAppLinesRead = 0;
        int appFramesAdded = 0;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!inMainThread) {
                    // Lines before the main thread header are skipped; straight and typographic
                    // double quotes are both accepted around the thread name.
                    if (!line.isEmpty() && (line.charAt(0) == '"' || line.charAt(0) == '“')
                            && (line.startsWith("\"main\" prio=") || line.startsWith("“main” prio="))) {
                        inMainThread = true;
                    }
                    continue;
                }

                // Any later line opening with a quote is the next thread's header, which ends the
                // main thread.
                if (!line.isEmpty() && (line.charAt(0) == '"' || line.charAt(0) == '“')) {
                    break;
                }

                // Gives up after 100 main-thread lines without an app frame; once one is found,
                // only MAX_FRAMES limits reading.
                if (++totalAppLinesRead > LOOP_THRESHOLD && !foundAppFrames) break;

                int start = 0;
                int len = line.length();
                while (start < len && line.charAt(start) <= ' ') start++;
                // Only lines whose first non-blank text is "at " or "native:" are frames; all
                // other lines only count toward the threshold.
                if (line.startsWith("at ", start) || line.startsWith("native:", start)) {
                    String trimmed = line.substring(start);

                    boolean isApp = isAppFrame(trimmed);
                    // The first three frames go to headerLines with their original indentation. A
                    // system frame there is kept and reading continues, while an app frame sets
                    // the name and falls through to set foundAppFrames.
                    if (headerLines.size() < EXCEPTION_NAME_BUDGET && !foundAppFrames) {
                        headerLines.add(line);
                        if (isApp) {
                            anrName = stripFramePrefix(trimmed);
                        } else {
                            continue;
                        }
                    } else if (foundAppFrames) {
                        appLines.add(line);
                        if (++appFramesAdded >= MAX_FRAMES) break;
                        continue;
                    } else if (isApp) {
                        anrName = stripFramePrefix(trimmed);
                        appLines.add(line);
                        appFramesAdded++;
                    } else {
                        skippedSystemFrames = true;
                        continue;
                    }
                    foundAppFrames = true;
                }
            }
        } catch (Exception e) {
            // A read error discards partial results and returns the exception message as the
            // trace.
            return new ANRData("Error parsing ANR", "Error: " + e.getMessage());
        }

        // When only system frames were seen, the first kept frame, trimmed and without prefix,
        // becomes the name; with no frames at all the name stays "Unknown ANR" and the trace is
        // empty.
        if (!foundAppFrames && !headerLines.isEmpty()) {
            String firstLine = headerLines.get(0);
            int start = 0;
            int len = firstLine.length();
            while (start < len && firstLine.charAt(start) <= ' ') start++;
            anrName = stripFramePrefix(firstLine.substring(start));
        }

        // For frames S1 S2 S3 S4 A1 A2 the trace is S1, S2, S3, the skip marker, A1 and A2 on
        // separate lines, named after A1; for S1 A1 A2 it is S1, A1, A2 with no marker.
        StringBuilder sb = new StringBuilder(1200);
        for (int i = 0; i < headerLines.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(headerLines.get(i));
        }

        if (!appLines.isEmpty()) {
            // The marker appears only when system frames were dropped between the header frames
            // and the first app frame.
            if (skippedSystemFrames) sb.append("\n... [system loops skipped] ...");
            for (String f : appLines) sb.append("\n").append(f);
        }

        return new ANRData(sanitizeForJson(anrName), sanitizeForJson(sb.toString()));
    }

    /**
     * Escape special characters for safe JSON string embedding.
     */
    public static String sanitizeForJson(String value) {
        // Escapes quote, backslash, newline, carriage return and tab; null and empty input both
        // give an empty string.
        if (value == null || value.isEmpty()) return "";

        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // Other control characters below 32 have no short escape here and become a
                    // single space.
                    if (c < 32) {
                        sb.append(' ');
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
