/*
 * Schedules SL4A scripts as one-shot wake-up alarms that broadcast back to this receiver, and
 * launches the script each time one fires. start registers an alarm and records it in a static map
 * under a key made from the script and a counter. onReceive removes the fired entry, launches the
 * script through the SL4A launcher, and calls start again with one fewer repetition until the
 * count runs out. stop cancels every recorded alarm, and isRunning and list read the same map,
 * always under its lock.
 */
package it.ap.chronotrigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.googlecode.android_scripting.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AlertReceiver extends BroadcastReceiver {

  public static String ACTION_NOTIFY = "it.example.sl4a.chronotrigger.AlertReceiver.ACTION_NOTIFY";  

  /**
   * Pending alarms by key. An entry lives from start until its alarm fires or stop runs, so an
   * empty map means nothing is pending. The map is held only in this process's memory.
   */
  private static HashMap<String, ScheduledTask> schedule = new HashMap<String, ScheduledTask>();
  /**
   * Counter shared by every start call and guarded by LOCK_ID; each value becomes both the
   * PendingIntent request code and the suffix of the map key.
   */
  private static int notificationUniqueId = 0;
  private static final Object LOCK_ID = new Object();
  
  @Override
  public void onReceive(Context context, Intent intent) {
    if (ACTION_NOTIFY.equals(intent.getAction())) {
      final Bundle ex = intent.getExtras();
      if (ex.containsKey("script")) {
        final String key = ex.getString("key");
        final String script = ex.getString("script");
        final int delay = ex.getInt("delay");
        final int repeat = ex.getInt("repeat");
        synchronized (schedule) {
          // The fired entry is dropped first; any next run is recorded by start under a fresh key,
          // so one chain never holds more than one entry.
          schedule.remove(key);
        }
        launch(context, script);
        // Reschedule with an interval of at least 10 seconds
        final int ndelay;
        // Example: the file line "0 0 5 x.py" arrives here with delay 0, so runs 2 to 5 come 10000
        // ms apart.
        if (delay < 10000) {
          ndelay = 10000;
        } else {
          ndelay = delay;
        }
        // repeat counts the runs left, including this one. A value of 24 fires and reschedules
        // with 23, while 1 or 0 ends the chain, so 0 still runs once.
        if (repeat > 1) {
          start(context, script, ndelay, ndelay, repeat - 1);
        }
      }
    }
  }

  public void launch(Context context, final String script) {
    Logger.log(context, "AlertReceiver.launch(): Running script: "+script);
    ComponentName componentName = Constants.SL4A_SERVICE_LAUNCHER_COMPONENT_NAME;
    Intent intent = new Intent();
    intent.setComponent(componentName);
    intent.setAction("com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT");
    intent.putExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH", script);
    // This flag is required because the context handed to a receiver is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
  
  public static void start(final Context ctx, final String script, final int initialDelay, final int delay, final int repeat) {
    final AlarmManager mng = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    int id;
    synchronized (LOCK_ID) {
      notificationUniqueId += 1;
      id = notificationUniqueId;
    }
    final String key = script+"@"+id;
    final Intent tgt = new Intent(ctx, AlertReceiver.class);
    tgt.setAction(ACTION_NOTIFY);
    tgt.putExtra("key", key);
    tgt.putExtra("script", script);
    tgt.putExtra("delay", delay);
    tgt.putExtra("repeat", repeat);
    // A distinct request code per call keeps each alarm its own PendingIntent. With a reused code,
    // FLAG_UPDATE_CURRENT would overwrite the extras of an alarm that is still pending.
    final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, id, tgt, PendingIntent.FLAG_UPDATE_CURRENT);  
    synchronized (schedule) {
      Logger.log(ctx, "AlertReceiver.start(): Scheduling "+script+" -- initialDelay: "+initialDelay+" delay: "+delay);
      // Wall-clock trigger time in milliseconds; ScheduledTask.getWhen formats this same value.
      long ts = System.currentTimeMillis() + initialDelay;
      mng.set(AlarmManager.RTC_WAKEUP, ts, pendingIntent);
      schedule.put(key, new ScheduledTask(pendingIntent, script, ts, delay, repeat));
    }
  }

  public static void stop(Context ctx) {
    Logger.log(ctx, "AlertReceiver.stop(): clearing schedule");
    synchronized (schedule) {
      // Cancelling each stored PendingIntent stops its alarm from broadcasting, and clearing the
      // map makes isRunning return false.
      for (final ScheduledTask i : schedule.values()) {
        i.pi.cancel();
      }
      schedule.clear();
    }
  }
  
  public static boolean isRunning() {
    synchronized (schedule) {
      return schedule.size() > 0;
    }
  }
  
  public static ScheduledTask[] list(Context ctx) {
    final ArrayList<ScheduledTask> data = new ArrayList<ScheduledTask>();
    synchronized (schedule) {
      for (final ScheduledTask st : schedule.values()) {
        data.add(st);
      }
    }
    // Returns a copy so callers can iterate after the lock is released. The order follows the
    // HashMap, not the trigger time.
    return data.toArray(new ScheduledTask[data.size()]);
  }

  /**
   * Read-only snapshot of one pending alarm for display. Here delay is in milliseconds, not the
   * seconds found in the task file.
   */
  public static class ScheduledTask {
    private PendingIntent pi;
    private long ts;
    private int delay;
    private String script;
    private int repeat;
    public ScheduledTask(final PendingIntent pi, final String script, final long ts, final int delay, final int repeat) {
      this.pi = pi;
      this.ts = ts;
      this.delay = delay;
      this.script = script;
      this.repeat = repeat;
    }
    public String getScript() {
      return script;
    }
    public String getWhen() {
      return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(ts));
    }
    public int getDelay() {
      return delay;
    }
    public int getRepeat() {
      return repeat;
    }
  }
  
}
