/*
 * Static logging front end with android.util.Log-style methods that can send each line to logcat,
 * to an append-mode text file, or both. init must run first: it stores the two flags, names the
 * file after the package in the app's files directory, and either opens a writer and logs device
 * and account details or deletes any old file. Every level method funnels into printlnInternal,
 * which writes a timestamped, tab-separated line under a class lock and then forwards to logcat.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {
  /**
   * Values match the android.util.Log priority constants, so they pass straight through to logcat.
   */
  public static final int VERBOSE = 2;
  public static final int DEBUG = 3;
  public static final int INFO = 4;
  public static final int WARN = 5;
  public static final int ERROR = 6;
  public static final int ASSERT = 7;
  public static final String kExtension = ".txt";
  private static BufferedWriter sBufferedFileWriter;
  private static boolean sLogToFile;
  private static boolean sLogToLogcat;
  private static File sLogFile;
  /**
   * Indexed by priority, so entries 2 to 7 give V, D, I, W, E, A; a priority above 7 or below 0
   * throws when file logging is on.
   */
  private static final String[] PRIORITY_DISPLAY_STRINGS = new String[] {
      "",
      "",
      "V",
      "D",
      "I",
      "W",
      "E",
      "A" };
  private static final String LOG_TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
  private static Context sContext;
  private static final String TAG = "ccbw.Log";

  /**
   * Returns only the file name, not its path, and null before init has set the file.
   */
  public static String getLogFilename() {
    String s = null;
    if (null != sLogFile) {
      s = sLogFile.getName();
    }
    android.util.Log.d(TAG, "getLogFilename(), filename: " + s);
    return s;
  }

  /**
   * Can be called again to change the flags; file-logging state is set before the header lines so
   * they land in the new file.
   */
  public static void init(Context context, boolean writeToFile, boolean writeToLogcat) {
    sContext = context;
    sLogToFile = writeToFile;
    sLogToLogcat = writeToLogcat;
    try {
      // The name is package name plus ".txt" in the app's private files directory.
      sLogFile = new File(sContext.getFilesDir(), sContext.getPackageName() + kExtension);
      if (sLogToFile) {
        // Opened with append true, so each init keeps earlier content.
        sBufferedFileWriter = new BufferedWriter(new FileWriter(sLogFile, true));
        d(TAG, "init() - "
            + sContext.getPackageName()
            + " - "
            + Preferences.getInstance().getAppName());
        d(TAG, "hostname: " + Preferences.getInstance().getHostname() + ", username: " + Preferences
            .getInstance()
            .getUsername());
        d(TAG, "model: "
            + android.os.Build.MODEL
            + ", version: "
            + android.os.Build.VERSION.RELEASE);
        TelephonyManager telephonyManager =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
          d(TAG,
              "NetworkCountryIso: "
                  + telephonyManager.getNetworkCountryIso()
                  + ", getSimOperator:"
                  + telephonyManager.getSimOperator().trim()
                  + ", getSimOperatorName: "
                  + telephonyManager.getSimOperatorName()
                  + ", isNetworkRoaming:"
                  + telephonyManager.isNetworkRoaming());
        }
      } else {
        //-- Not logging to file: remove any old log
        sLogFile.delete();
      }
    } catch (IOException e) {
      // If opening the writer fails, file logging stays enabled but printlnInternal skips the file
      // write because the writer is null on a first init.
      e.printStackTrace();
    }
  }

  private Log() {

  }

  /**
   * Throws IllegalStateException if no file has been set.
   */
  private static void ensurePathInitialized() {
    if (sLogFile == null) {
      throw new IllegalStateException(
          "File path not initialized. Have you called Log.init() method?");
    }
  }

  /**
   * Each overload with a Throwable appends a newline and its stack trace to the message.
   */
  public static int v(String tag, String msg) {
    return printlnInternal(Log.VERBOSE, tag, msg);
  }

  public static int v(String tag, String msg, Throwable tr) {
    return printlnInternal(Log.VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
  }

  public static int d(String tag, String msg) {
    return printlnInternal(Log.DEBUG, tag, msg);
  }

  public static int d(String tag, String msg, Throwable tr) {
    return printlnInternal(Log.DEBUG, tag, msg + '\n' + getStackTraceString(tr));
  }

  public static int i(String tag, String msg) {
    return printlnInternal(Log.INFO, tag, msg);
  }

  public static int i(String tag, String msg, Throwable tr) {
    return printlnInternal(Log.INFO, tag, msg + '\n' + getStackTraceString(tr));
  }

  public static int w(String tag, String msg) {
    return printlnInternal(Log.WARN, tag, msg);
  }

  public static int w(String tag, String msg, Throwable tr) {
    return printlnInternal(Log.WARN, tag, msg + '\n' + getStackTraceString(tr));
  }

  public static int w(String tag, Throwable tr) {
    return printlnInternal(Log.WARN, tag, getStackTraceString(tr));
  }

  public static int e(String tag, String msg) {
    return printlnInternal(Log.ERROR, tag, msg);
  }

  public static int e(String tag, String msg, Throwable tr) {
    return printlnInternal(Log.ERROR, tag, msg + '\n' + getStackTraceString(tr));
  }

  /**
   * Returns "" for null or when any exception in the cause chain is an UnknownHostException, so
   * network-lookup failures log without a trace.
   */
  public static String getStackTraceString(Throwable tr) {
    if (tr == null) {
      return "";
    }

    // Stack traces caused by an UnknownHostException are suppressed.
    Throwable t = tr;
    while (t != null) {
      if (t instanceof UnknownHostException) {
        return "";
      }
      t = t.getCause();
    }

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    tr.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  /**
   * Public route for a caller-chosen priority; output follows the same file and logcat flags.
   */
  public static int println(int priority, String tag, String msg) {
    return printlnInternal(priority, tag, msg);
  }

  /**
   * Returns logcat's result when logcat is on; otherwise the character count written to the file,
   * or 0 if nothing was written.
   */
  private static int printlnInternal(int priority, String tag, String msg) {
    int result = 0;
    if (sLogToFile) {
      ensurePathInitialized();
      // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, across
      // threads.
      SimpleDateFormat sdf = new SimpleDateFormat(LOG_TIME_STAMP_FORMAT);
      StringBuilder sb = new StringBuilder(sdf.format(new Date()))
          .append('\t')
          .append(getDisplayForPriority(priority))
          .append('\t')
          .append(tag)
          .append('\t')
          .append(msg);
      try {
        // The lock keeps lines from different threads whole and in order.
        synchronized (Log.class) {
          if (sBufferedFileWriter != null) {
            sBufferedFileWriter.write(sb.toString(), 0, sb.length());
            sBufferedFileWriter.newLine();
            // Flushing each line keeps the file current for getLogFilename readers even if the
            // process dies.
            sBufferedFileWriter.flush();
            result = sb.length();
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Logcat gets the raw message without the timestamp prefix.
    if (sLogToLogcat) {
      result = android.util.Log.println(priority, tag, msg);
    }
    return result;
  }

  private static String getDisplayForPriority(int priority) {
    return PRIORITY_DISPLAY_STRINGS[priority];
  }

  /**
   * Delegates to the platform check; it does not depend on the file or logcat flags.
   */
  public static boolean isLoggable(String tag, int level) {
    return android.util.Log.isLoggable(tag, level);
  }
}
