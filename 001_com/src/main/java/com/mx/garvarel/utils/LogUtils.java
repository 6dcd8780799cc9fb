/*
 * Wraps android.util.Log with two separate level thresholds, one for logcat and one for a rolling
 * log file, and adds crash dumps and BMP image dumps. Every level helper passes through println,
 * which sends to logcat when the priority reaches logLevel and to the FileLogger singleton when it
 * reaches logLevelFile. The static context set by setLogFileLevel is shared by file logging and
 * image dumps, so it has to be set before the file level is lowered.
 */
package com.mx.garvarel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.mx.garvarel.BuildConfig;
import com.mx.garvarel.common.MxImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogUtils {

    //大于等于这个日志等级的才会被打印
    private static int logLevel = 99;
    //大于等于这个日志等级的才会被保存
    private static int logLevelFile = 99;
    /**
     * Set only through setLogFileLevel; while it is null, saveMxImageToFile writes to the external
     * storage root.
     */
    public static Context context = null;

    /**
     * Enabling maps to VERBOSE (2) so every level prints; disabling maps to 99, above every
     * Android priority, which silences logcat. File logging is unaffected.
     */
    @Deprecated
    public static void logAble(boolean enable) {
        setLogLevel(enable ? Log.VERBOSE : 99);
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Lowering the level to a real priority starts file logging, and FileLogger then calls
     * getExternalFilesDir on this context, so it must be non-null.
     */
    public static void setLogFileLevel(Context _context, int level) {
        logLevelFile = level;
        context = _context;
    }

    public static void saveCrashToFile(Throwable ex, Context context) {
        // Crash files are written only when the logcat level is exactly -1; any other value,
        // VERBOSE included, skips the dump.
        if (logLevel == -1) {
            String logStr = collectCrashLog(ex);
            File dir;
            // The parameter shadows the static context; with null, the file lands in the external
            // storage root.
            if (context == null) {
                dir = Environment.getExternalStorageDirectory();
            } else {
                dir = context.getExternalFilesDir(null);
            }
            String time = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
            File file = new File(dir, time + ".crash");
            writeExMessageToFile(file, logStr.getBytes());
        }
    }

    @SuppressLint("DefaultLocale")
    public static void saveMxImageToFile(MxImage mxImage, String flag) {
        File dir;
        if (context == null) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            dir = context.getExternalFilesDir(null);
        }
        if (flag == null) flag = "";
        String time = new SimpleDateFormat("yyyy-MM-dd-HHmmssSSS", Locale.getDefault()).format(System.currentTimeMillis());
        // Width and height are joined without a separator, so a 256x360 image yields
        // "image_256360".
        File file = new File(dir, String.format("%s_image_%d%d_%s.bmp", flag, mxImage.width, mxImage.height, time));
        int code = RawBitmapUtils.saveBMP(file.getAbsolutePath(), mxImage.data, mxImage.width, mxImage.height);
        // saveBMP reports failure as a nonzero code, which is logged rather than thrown.
        if (code != 0) {
            LogUtils.e("MxLog", "saveMxImageToFile failed , code %s", code);
        }
    }

    public static void v(String TAG, String format, Object... objects) {
        println(Log.VERBOSE, TAG, format, objects);
    }

    public static void d(String TAG, String format, Object... objects) {
        println(Log.DEBUG, TAG, format, objects);
    }

    public static void i(String TAG, String format, Object... objects) {
        println(Log.INFO, TAG, format, objects);
    }

    public static void w(String TAG, String format, Object... objects) {
        println(Log.WARN, TAG, format, objects);
    }

    public static void e(String TAG, String format, Object... objects) {
        println(Log.ERROR, TAG, format, objects);
    }

    /**
     * This overload reaches only logcat, never the file, and always runs the text through
     * String.format, even with no arguments.
     */
    public static void e(String TAG, Throwable thr, String format, Object... objects) {
        if (Log.ERROR >= logLevel) {
            Log.e(TAG, String.format(format, objects), thr);
        }
    }

    private static void println(int priority, String TAG, String format, Object... objects) {
        if (priority >= logLevel) {
            // With no arguments the text goes out unformatted, so a literal % is safe; the file
            // logger does the same.
            if (objects == null || objects.length == 0) {
                Log.println(priority, TAG, format);
            } else {
                Log.println(priority, TAG, String.format(format, objects));
            }
        }
        if (priority >= logLevelFile) {
            // FileLogger receives the raw format and arguments and formats them itself.
            FileLogger.INSTANCE.log(context, priority, TAG, format, objects);
        }
    }

    private static String collectCrashLog(Throwable ex) {
        String exMessage = tryCollectMessageByWrite(ex);
        if (exMessage == null) {
            // The manual stack walk runs only when the PrintWriter method threw and left null.
            exMessage = tryCollectMessageByEx(ex);
        }
        if (exMessage == null) {
            return "Can't collect crash log !";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("Version Name : [" + BuildConfig.VERSION_NAME + "]\n");
            builder.append("Version Code : [" + BuildConfig.VERSION_CODE + "]\n");
            builder.append("Crash Info : \n");
            builder.append(exMessage);
            return builder.toString();
        }

    }

    private static String tryCollectMessageByWrite(Throwable ex) {
        String exMessage = null;
        try {
            Writer writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            ex.printStackTrace(pw);
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            pw.close();
            exMessage = writer.toString();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return exMessage;
    }

    private static String tryCollectMessageByEx(Throwable ex) {
        String exMessage = null;
        try {
            StringBuilder exbuilder = new StringBuilder();
            Throwable e = ex;
            while (e != null) {
                exbuilder.append(e.toString()).append('\n');
                for (StackTraceElement element : e.getStackTrace()) {
                    exbuilder.append(element).append('\n');
                }
                e = e.getCause();
            }
            exMessage = exbuilder.toString();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return exMessage;
    }

    private static void writeExMessageToFile(File file, byte[] logBytes) {
        // Any existing file with the same name is overwritten, and write errors are dropped
        // silently.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(logBytes);
            fos.flush();
        } catch (Exception ex) {

        }
    }

    static class FileLogger {

        @SuppressLint("StaticFieldLeak")
        final public static FileLogger INSTANCE = new FileLogger();
        @SuppressLint("StaticFieldLeak")
        private RandomAccessFile randomAccessFile;
        @SuppressLint("SimpleDateFormat")
        private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS");

        /**
         * Synchronized because the shared file handle is opened, written and closed here;
         * concurrent callers could otherwise interleave lines or race on rotation.
         */
        public synchronized void log(Context context, int priority, String TAG, String format, Object... objects) {
            String time = simpleDateFormat.format(System.currentTimeMillis());
            String log = objects == null || objects.length == 0 ? format : String.format(format, objects);
            // The message is cut to 128 characters before the prefix is added, so a 300-character
            // message keeps its first 128.
            if (log.length() > 128) {
                log = log.substring(0, Math.min(log.length(), 128));
            }
            // TAG is left-aligned in an 8-wide field, giving lines shaped like "[time D/MyTag
            // ]:text".
            log = String.format("[%s %s/%-8s]:%s\n", time, getLevelText(priority), TAG, log);
            try {
                int fileMaxByte = 10 * 1024 * 1024;// Mb
                // The file opens lazily on the first write and again after each rotation, named by
                // the current time using the 12-hour hh field.
                if (randomAccessFile == null) {
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
                    final File file = new File(context.getExternalFilesDir(null), simpleDateFormat.format(System.currentTimeMillis()) + ".log");
                    randomAccessFile = new RandomAccessFile(file, "rw");
                }
                randomAccessFile.write(log.getBytes());

                // Size is checked after writing, so the line that crosses 10485760 bytes stays in
                // the old file; clearing the handle makes the next call open a new one.
                if (randomAccessFile.length() > fileMaxByte) {
                    randomAccessFile.close();
                    randomAccessFile = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Maps Android priorities 2 to 7 to one-letter codes and any other value, 99 included, to
         * U.
         */
        String getLevelText(int i) {
            switch (i) {
                case Log.VERBOSE: {
                    return "V";
                }
                case Log.DEBUG: {
                    return "D";
                }
                case Log.INFO: {
                    return "I";
                }
                case Log.WARN: {
                    return "W";
                }
                case Log.ERROR: {
                    return "E";
                }
                case Log.ASSERT: {
                    return "A";
                }
                default: {
                    return "U";
                }
            }
        }

    }

}
