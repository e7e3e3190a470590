/*
 * Owns the task file and the list of tasks parsed from it. The file lives in a ChronoTrigger
 * folder on external storage when write permission is granted and the storage exists; otherwise it
 * is an app-private file of the same name. reload reads the file line by line into Task objects,
 * and schedule converts their seconds to milliseconds and hands each one to AlertReceiver.start.
 * loadFile and saveFile move the raw text for the editor.
 */
package it.ap.chronotrigger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class TaskManager {

  private static final String TASK_FILE_NAME = "tasks";

  /**
   * Served as the file's content when no task file can be opened, so the editor starts with the
   * format help and reload finds only comment lines.
   */
  private static final byte[] DEFAULT_EMPTY_FILE = 
        (
            "# File format is:\n"
          + "# INITIAL_DELAY  DELAY  NUM_REPETITION  SCRIPT_FILE\n"
          + "#\n"
          + "# Delays are in seconds.\n"
          + "#\n"
          + "# example:\n"
          + "# 3600 0 0 /mnt/sdcard/sl4a/scripts/test.py\n"
          + "# -- runs the specified script once after 1 hour\n"
          + "# \n"
          + "# 0 3600 24 /mnt/sdcard/sl4a/scripts/test.py\n"
          + "# -- runs the specified script every hour for a\n"
          + "#    day, starting immediatly\n"
          + "\n"
        ).getBytes();

  /**
   * Guarded by synchronizing on itself in reload, schedule and list, so readers never see a
   * half-parsed list.
   */
  private static final ArrayList<Task> taskList = new ArrayList<Task>();
  
  /**
   * Returns the external storage root only when write permission is granted and the directory
   * exists, and null otherwise; callers then fall back to private storage or skip logging.
   */
  public static File accessSDStorage(Context ctx) {
    if (ctx.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ctx.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    final File fold = Environment.getExternalStorageDirectory();
    if (fold == null || !fold.exists()) {
      return null;
    }
    return fold;
  }

  public static File getFold(Context ctx) {
    final File sd = accessSDStorage(ctx);
    if (sd == null) {
      return null;
    }
    final File persFold = new File(sd, "ChronoTrigger");
    // The second isDirectory check catches a failed mkdir or a plain file with this name; in both
    // cases the result is null.
    if (!persFold.isDirectory()) {
      persFold.mkdir();
    }
    if (!persFold.isDirectory()) {
      return null;
    }
    return persFold;
  }
  
  private static File getTaskFile(Context ctx) {
    File fold = getFold(ctx);
    if (fold == null) {
      return null;
    }
    return new File(fold, TASK_FILE_NAME);
  }
  
  /**
   * A file that cannot be opened reads as the default template rather than as an error.
   */
  private static InputStream openTaskFileInput(Context ctx) {
    final InputStream stream;
    try {
      final File ff = getTaskFile(ctx);
      if (ff == null) {
        stream = ctx.openFileInput(TASK_FILE_NAME);
      } else {
        stream = new FileInputStream(ff);
      }
    } catch (FileNotFoundException e) {
      return new ByteArrayInputStream(DEFAULT_EMPTY_FILE);
    }
    return stream;
  }
  
  /**
   * With append false the file is truncated, both for MODE_PRIVATE and for FileOutputStream, so
   * saveFile replaces the whole content.
   */
  private static OutputStream openTaskFileOutput(Context ctx, boolean append) throws FileNotFoundException {
    final File ff = getTaskFile(ctx);
    if (ff == null) {
      return ctx.openFileOutput(TASK_FILE_NAME, append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
    }
    return new FileOutputStream(ff, append);
  }
  
  /**
   * Feeds each line to the callback without its line terminator. An IOException stops the reading
   * quietly, leaving whatever lines were already delivered.
   */
  private static boolean manageRead(Context ctx, ReadCallback cb) {
    BufferedReader br = null;
    InputStream is = null;
    try {
      is = openTaskFileInput(ctx);
      br = new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = br.readLine()) != null) {
        cb.callback(line);
      }
    } catch (FileNotFoundException e1) {
    } catch (IOException e1) {
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
        }
      }
    }
    return true;
  }

  public static void reload(final Context ctx) {
    synchronized (taskList) {
      // Clearing first means lines deleted from the file also vanish from the list.
      taskList.clear();
      manageRead(ctx, new ReadCallback() {
        public void callback(String line) {
          manageLine(ctx, line);
        }
      });
    }
  }

  /**
   * Blank lines and lines starting with '#' are skipped. Otherwise four whitespace-separated
   * tokens are required and any further tokens are ignored, so a path containing spaces keeps only
   * its first part. A line with too few tokens or a non-integer number is dropped silently; for
   * example, "60 x 1 a.py" adds nothing.
   */
  private static void manageLine(final Context ctx, final String line) {
    final String s = line.trim();
    if (s.length() != 0 && !s.startsWith("#")) {
      try {
        final StringTokenizer tok = new StringTokenizer(s);
        final int initialDelay = Integer.parseInt(tok.nextToken());
        final int delay = Integer.parseInt(tok.nextToken());
        final int repeat = Integer.parseInt(tok.nextToken());
        final String script = tok.nextToken();
        Logger.log(ctx, "TaskManager.manageLine(): adding task for "+script+" -- "+initialDelay+" - "+delay+" - "+repeat);
        taskList.add(new Task(initialDelay, delay, repeat, script.trim()));
      } catch (NoSuchElementException e) {
      } catch (NumberFormatException e) {
      } catch (StringIndexOutOfBoundsException e) {
      }
    }
  }

  public static void schedule(Context ctx) {
    synchronized (taskList) {
      for (final Task t : taskList) {
        // The seconds are multiplied by 1000 in int arithmetic, so the results are exact only up
        // to 2147483 seconds.
        AlertReceiver.start(ctx, t.task, t.initialDelay*1000, t.delay*1000, t.repeat);
      }
    }
  }
  
  public static Task[] list(Context ctx) {
    final ArrayList<Task> data = new ArrayList<Task>();
    synchronized (taskList) {
      for (final Task t : taskList) {
        data.add(t);
      }
    }
    return data.toArray(new Task[data.size()]);
  }
  
  /**
   * A newline is appended after every line, so text without a final newline gains one.
   */
  public static String loadFile(Context ctx) {
    final StringBuilder sb = new StringBuilder();
    final boolean rv = manageRead(ctx, new ReadCallback() {
      public void callback(String line) {
        sb.append(line);
        sb.append("\n");
      }
    });
    return !rv ? "--permission denied-- (no sd card?)" : sb.toString();
  }

  /**
   * Encodes with the platform default charset. Both outcomes are reported through Utility.doToast,
   * which posts to the main looper, so this method can run on the editor's worker thread.
   */
  public static boolean saveFile(Context ctx, CharSequence str) {
    OutputStream fos = null;
    try {
      fos = openTaskFileOutput(ctx, false);
      fos.write(str.toString().getBytes());
      Utility.doToast(ctx, "File saved");
      return true;
    } catch (IOException e) {
      Utility.doToast(ctx, "File not saved");
      return false;
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
        }
      }
    }
  }

  private static interface ReadCallback {
    void callback(String line);
  }
  
  /**
   * One parsed task line with delays in seconds. The constructor is private, so manageLine is the
   * only place Tasks are created.
   */
  public static class Task {
    
    private int initialDelay;
    private int delay;
    private int repeat;
    private String task;
    
    private Task(final int initialDelay, final int delay, final int repeat, final String task) {
      this.initialDelay = initialDelay;
      this.delay = delay;
      this.task = task;
      this.repeat = repeat;
    }

    public int getInitialDelay() {
      return initialDelay;
    }
    
    public int getDelay() {
      return delay;
    }

    public String getTask() {
      return task;
    }
    
    public int getRepeat() {
      return repeat;
    }
    
  }

}
