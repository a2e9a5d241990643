package com.welbelia.moonfacts.logging;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A simple logging utility built on top of the standard android 'Log' class.
 * It writes all data to a log file by using a BufferedWriter with FileWriter
 * and additionally to LogCat. The log file has to be opened with open(...) first.
 * The following priority constants are available: Log.VERBOSE, Log.DEBUG, Log.INFO,
 * Log.WARN, Log.ERROR, Log.ASSERT.
 */
public class FileLog {

    // --- Properties ---
    // -------------------------------------------------------------------------

    // Format string to create a log message: {Timestamp} {Priority Marker}: {TAG} - {msg}
    private final static String MSG_FORMAT = "%s %c: %s - %s";

    // Format string for timestamps
    private final static String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    // Markers displayed for each priority in the log message
    private static final char priorityMarker[] = { ' ', ' ', 'v', 'd', 'i', 'w', 'e', 'a' };

    // The current priority. Messages are only written to the logfile if the priority is >= current priority
    private static int sCurrentPriority;

    // Set file size limit by default to 1 MB
    private static int sFileSizeLimit;

    // The log file name
    private static File sTheLogFile;
    private static String sLogFilePath;
    private static BufferedWriter sBufferedWriter = null;


    // --- Methods ---
    // -------------------------------------------------------------------------

    /**
     * Opens a log file
     */
    public static void open(String logFilePath) {
        // Every open() resets the priority to VERBOSE and the size limit to 1,000,000 bytes, so
        // setCurrentPriority must be called after open() to take effect.
        sLogFilePath = logFilePath;
        sCurrentPriority = Log.VERBOSE;
        sFileSizeLimit = 1000000;

        sTheLogFile = new File(sLogFilePath);
        // If createNewFile fails, the error is only logged and the writer below is still
        // attempted.
        if (!sTheLogFile.exists()) {
            try {
                sTheLogFile.createNewFile();
            } catch (IOException e) {
                Log.e("FileLog", Log.getStackTraceString(e));
            }
        }

        // Check the file size and rename the logfile if necessary
        checkFileSize();

        // A writer that is still open is closed first
        close();

        // Create a new file writer that appends new log messages
        try {
            // Append mode keeps existing content across sessions. If this throws, sBufferedWriter
            // stays null, and writeToFile then only logs a reminder.
            sBufferedWriter = new BufferedWriter(new FileWriter(sTheLogFile, true));
        } catch (IOException e) {
            Log.e("FileLog", Log.getStackTraceString(e));
        }
    }


    /**
     * Sets the log level
     */
    public static void setCurrentPriority(int currentPriority) {
        sCurrentPriority = currentPriority;
    }


    /**
     * Closes the logfile. You have to call this method before deleting the logfile
     */
    private static void close() {
        try {
            if (sBufferedWriter != null) {
                // The extra line is added only when the file already holds data, so sessions are
                // separated by an empty line.
                if (sTheLogFile.length() > 0) {
                    sBufferedWriter.newLine();
                }
                sBufferedWriter.flush();
                sBufferedWriter.close();
                sBufferedWriter = null;
            }
        } catch (IOException e) {
            Log.e("FileLog", Log.getStackTraceString(e));
        }
    }


    /**
     * Deletes the logfile
     */
    public static void delete() {
        // Closing first flushes buffered text before the file is removed.
        close();

        if (null != sTheLogFile) {
            sTheLogFile.delete();
        }
    }


    /**
     * Writes a verbose message to the logfile.
     */
    public static void v(String tag, String msg) {
        writeToFile(Log.VERBOSE, tag, msg);

        // Also write to Logcat
        Log.v(tag, msg);
    }


    /**
     * Writes a verbose message to the logfile, including the stack trace of an exception
     */
    public static void v(String tag, String msg, Throwable tr) {
        writeToFile(Log.VERBOSE, tag, msg, tr);

        // Also write to Logcat
        Log.v(tag, msg, tr);
    }


    /**
     * Writes a debug message to the logfile
     */
    public static void d(String tag, String msg) {
        writeToFile(Log.DEBUG, tag, msg);

        // Also write to Logcat
        if (null != msg) {
            // A null msg is skipped for Logcat, but the file still gets it, because %s formats
            // null as "null".
            Log.d(tag, msg);
        }
    }


    /**
     * Writes a debug message to the logfile, including the stack trace of an exception
     */
    public static void d(String tag, String msg, Throwable tr) {
        writeToFile(Log.DEBUG, tag, msg, tr);

        // Also write to Logcat
        Log.d(tag, msg, tr);
    }


    /**
     * Writes a info message to the logfile.
     */
    public static void i(String tag, String msg) {
        writeToFile(Log.INFO, tag, msg);

        // Also write to Logcat
        Log.i(tag, msg);
    }


    /**
     * Writes a info message to the logfile, including the stack trace of an exception
     */
    public static void i(String tag, String msg, Throwable tr) {
        writeToFile(Log.INFO, tag, msg, tr);

        // Also write to Logcat
        Log.i(tag, msg, tr);
    }


    /**
     * Writes a warn message to the logfile.
     */
    public static void w(String tag, String msg) {
        writeToFile(Log.WARN, tag, msg);

        // Also write to Logcat
        Log.w(tag, msg);
    }


    /**
     * Writes a warn message to the logfile, including the stack trace of an exception
     */
    public static void w(String tag, String msg, Throwable tr) {
        writeToFile(Log.WARN, tag, msg, tr);

        // Also write to Logcat
        Log.w(tag, msg, tr);
    }


    /**
     * Writes a warning message to the logfile, including the stack trace of an exception
     */
    public static void w(String tag, Throwable tr) {
        // The empty message makes the file line end with "tag - ", followed by the stack trace.
        writeToFile(Log.WARN, tag, "", tr);

        // Also write to Logcat
        Log.w(tag, tr);
    }


    /**
     * Writes a error message to the logfile.
     */
    public static void e(String tag, String msg) {
        writeToFile(Log.ERROR, tag, msg);

        // Also write to Logcat
        Log.e(tag, msg);
    }


    /**
     * Writes a error message to the logfile, including the stack trace of an exception
     */
    public static void e(String tag, String msg, Throwable tr) {
        writeToFile(Log.ERROR, tag, msg, tr);

        // Also write to Logcat
        Log.e(tag, msg, tr);
    }


    /**
     * Returns the String representation of the stack trace of a Throwable.
     */
    @SuppressWarnings("unused")
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }


    /**
     * Writes a message to the logfile.
     */
    private static void writeToFile(int priority, String tag, String msg) {
        writeToFile(priority, tag, msg, null);
    }


    /**
     * Writes a message to the logfile, including the stack trace of an exception
     * if it is given.
     */
    private static void writeToFile(int priority, String tag, String msg, Throwable tr) {
        // Only write messages with a priority >= the current priority to the log file
        if (priority >= sCurrentPriority && sBufferedWriter != null) {
            try {
                // Check the file size and reopen the logfile if necessary
                if (checkFileSize()) {
                    // After a rotation the old writer still points at the renamed ".old" file, so
                    // it is closed and a fresh append writer is opened on the new, empty file.
                    sBufferedWriter.close();
                    sBufferedWriter = new BufferedWriter(new FileWriter(sTheLogFile, true));
                }

                sBufferedWriter.write(formatMsg(priority, tag, msg));
                sBufferedWriter.newLine();

                // The stack trace goes on its own lines after the message line.
                if (tr != null) {
                    sBufferedWriter.write(Log.getStackTraceString(tr));
                    sBufferedWriter.newLine();
                }

                // Flush the stream to ensure that content is written to the log file as soon as possible
                // and so the content is also present to read it from another instance
                sBufferedWriter.flush();
            } catch (IOException e) {
                Log.e("FileLog", Log.getStackTraceString(e));
            }
        }
        // This reminder is logged on every call while no writer exists, even when the priority
        // filter would have dropped the message.
        if (sBufferedWriter == null) {
            Log.e("FileLog", "You have to call FileLog.open(...) before starting to log");
        }
    }


    /**
     * Creates a formatted log message.
     */
    private static String formatMsg(int priority, String tag, String msg) {
        // priorityMarker is indexed by the Log constants, e.g. Log.VERBOSE (2) gives 'v' and
        // Log.ASSERT (7) gives 'a'. A priority outside 0..7 throws ArrayIndexOutOfBoundsException,
        // which the IOException handler in writeToFile does not catch.
        return String.format(MSG_FORMAT, getCurrentTimeStamp(), priorityMarker[priority], tag, msg);
    }


    /**
     * Gets the current timestamp
     */
    private static String getCurrentTimeStamp() {
        String currentTimeStamp = null;

        try {
            // A new formatter is built on every call, so no SimpleDateFormat instance is shared
            // between threads. On failure null is returned and shows up as "null" in the message.
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.getDefault());
            currentTimeStamp = dateFormat.format(new Date());
        } catch (Exception e) {
            Log.e("FileLog", Log.getStackTraceString(e));
        }

        return currentTimeStamp;
    }


    /**
     * Checks the size of the current log file. If it larger than a previously defined threshold,
     * the file is renamed to a backup file. By this the current log file only contain the most actual log data
     * @return true -> the current log file has exceeded its size limit; false -> size of current log file is ok
     */
    private static boolean checkFileSize() {
        boolean bItIsTimeToCopy = false;

        try {
            // Rotation happens only when the size is strictly above the limit. Only one backup is
            // kept: for path "x.log" the backup is "x.log.old", and any earlier backup is deleted
            // first.
            if (sTheLogFile.length() > sFileSizeLimit) {
                File oldFile = new File(sLogFilePath + ".old");
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                sTheLogFile.renameTo(oldFile);
                sTheLogFile = new File(sLogFilePath);
                sTheLogFile.createNewFile();
                bItIsTimeToCopy = true;
            }
        } catch (IOException e) {
            Log.e("FileLog", Log.getStackTraceString(e));
        }

        return bItIsTimeToCopy;
    }


    /**
     * Each call copies the current log to "logfile.txt" in external storage, overwriting it. On
     * IOException null is returned.
     */
    public static File getLogFile() {
        return copyLogFileToExternalDir();
    }


    private static File copyLogFileToExternalDir() {
        File outputFile = null;

        try {
            File sdCardDirectory = Environment.getExternalStorageDirectory();
            String sdCardPath = sdCardDirectory.getAbsolutePath();
            String fileName = "logfile.txt";
            outputFile = new File(sdCardPath, fileName);
            InputStream localLogFileInputStream = new FileInputStream(sTheLogFile);
            // Open the empty externalLogFile as the output stream
            OutputStream externalLogFileOutputStream = new FileOutputStream(outputFile);
            // transfer bytes from the local file to the externalLogFile
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, so the copy runs in chunks of up to 1024 bytes
            // until the whole file is copied.
            while ((len = localLogFileInputStream.read(buf)) > 0) {
                externalLogFileOutputStream.write(buf, 0, len);
            }
            // Close the streams
            localLogFileInputStream.close();
            externalLogFileOutputStream.close();
        } catch (IOException e) {
            outputFile = null;
        }

        return outputFile;
    }
}
