/*
 * Appends timestamped lines to log.txt in the ChronoTrigger folder on external storage. log and
 * printStackTrace differ only in the callback that writes the body between the timestamp and the
 * newline. Every call opens the file, writes and closes it, and does nothing when accessSDStorage
 * returns null.
 */
package it.ap.chronotrigger;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

  private static final SimpleDateFormat DT_FMT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  
  private static void doLog(final Context ctx, LogCallback callback) {
    final File sd = TaskManager.accessSDStorage(ctx);
    if (sd != null) {
      OutputStream os = null;
      PrintWriter pw = null;
      try {
        File lf = new File(TaskManager.getFold(ctx), "log.txt");
        // Append mode makes each call add to the end of the file rather than replace it.
        os = new FileOutputStream(lf, true);
        pw = new PrintWriter(os);
        pw.append(DT_FMT.format(new Date()));
        pw.append(" ");
        // A stack trace spans several lines, so only its first line carries the timestamp.
        callback.actualLog(pw);
        pw.append("\n");
      } catch (IOException e1) {
      } finally {
        // Closing the writer flushes buffered text; the stream is then closed separately in case
        // the writer was never created.
        if (pw != null) {
          pw.flush();
          pw.close();
        }
        if (os != null) {
          try {
            os.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }
  
  public static void log(Context ctx, final String msg) {
    doLog(ctx, new LogCallback() {
      public void actualLog(PrintWriter pw) {
        pw.append(msg);
      }
    });
  }

  public static void printStackTrace(Context ctx, final Throwable exc) {
    doLog(ctx, new LogCallback() {
      public void actualLog(PrintWriter pw) {
        exc.printStackTrace(pw);
      }
    });
  }

  private static interface LogCallback {
    void actualLog(PrintWriter pw);
  }
  
}
