/*
 * Writes diagnostic messages to logcat under one tag and, for throwables, also appends a dated
 * entry to a daily error file on external storage. The string and object overloads only log at
 * info level, and the throwable overload falls back to the string overload whenever its own file
 * work raises an IOException.
 */
package com.jalrolia.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DebugUtil {

    public static final String TAG = "JalroLia_Debug";

    /**
     * String.valueOf turns a null message into the text null instead of passing null to Log.i.
     */
    public static void log(final String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(final Object msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * A null throwable is ignored. Otherwise a short entry is appended to
     * jalrolia/logs/error-dd-MM-yyyy.log on external storage, and the full stack trace goes to
     * logcat.
     */
    public static void log(final Throwable throwable) {
        final Locale ptBr = new Locale("pt", "BR");
        // The name pattern holds day, month and year, so all throwables logged on the same
        // calendar day go to the same file.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", ptBr);
        if (throwable != null) {
            final File file = new File(Environment.getExternalStorageDirectory().getPath() + "/jalrolia/logs/error-" + sdf.format(Calendar.getInstance(ptBr).getTime()) + ".log");
            try {
                // A new log directory is created together with the file; when mkdirs returns false
                // the FileWriter below is still tried, and any IOException it raises is logged to
                // logcat only.
                if (!file.getParentFile().exists()) {
                    if (file.getParentFile().mkdirs()) {
                        file.createNewFile();
                    }
                } else if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                DebugUtil.log(e.getMessage());
            }
            BufferedWriter bufferedWriter = null;
            try {
                // Append mode keeps the earlier entries of the same day.
                bufferedWriter = new BufferedWriter(new FileWriter(file, true));
                bufferedWriter.append("--------------- BEGIN STACK TRACE ERROR ---------------");
                bufferedWriter.newLine();
                bufferedWriter.append(TAG);
                bufferedWriter.append(" ");
                bufferedWriter.append(GenericUtils.formatLongDate(Calendar.getInstance().getTime()));
                bufferedWriter.newLine();
                bufferedWriter.append("Error message: ");
                if (throwable.getMessage() != null) {
                    bufferedWriter.append(throwable.getMessage());
                }
                bufferedWriter.newLine();
                bufferedWriter.append("Caused by: ");
                // Only the cause's message is written; a cause whose message is null appends the
                // word null, as Writer.append does for a null sequence.
                if (throwable.getCause() != null) {
                    bufferedWriter.append(throwable.getCause().getMessage());
                }
                bufferedWriter.newLine();
                bufferedWriter.append("--------------- END STACK TRACE ERROR ---------------");
                bufferedWriter.newLine();
            } catch (IOException e) {
                DebugUtil.log(e.getMessage());
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e) {
                        DebugUtil.log(e.getMessage());
                    }
                }
            }
            Log.i(TAG, "-----BEGIN STACK TRACE ERROR-----");
            Log.e(TAG, throwable.getMessage(), throwable);
            Log.i(TAG, "-----END STACK TRACE ERROR-----");
        }
    }
}
