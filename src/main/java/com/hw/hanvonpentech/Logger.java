/*
 * Appends lines with a time stamp to a per-day file named yyyyMMdd.log in the given directory, and
 * creates the directory if it is missing. log puts the level before the message, while error puts
 * "e" before it and adds the stack trace. Both entry points are synchronized on the class, so
 * lines written from different threads do not interleave.
 */
package com.hw.hanvonpentech;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to a dated file in the given directory.
 */
public class Logger {

    public static synchronized void log(String message, String level, String dir) {
        write(level + " " + message, null, dir);
    }

    public static synchronized void error(String message, Throwable error, String dir) {
        write("e " + message, error, dir);
    }

    private static void write(String line, Throwable error, String dir) {
        // One Date supplies both the file name and the time stamp, so a line written at midnight
        // goes into the file of its own day.
        Date now = new Date();
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + line);
            if (error != null) error.printStackTrace(out);
        } catch (IOException e) {
            // A failed write is only printed to standard error, and the caller never sees it.
            e.printStackTrace();
        }
    }
}
