/*
 * Main screen that shows the configured tasks and the pending alarms and switches scheduling on
 * and off. Reload parses the task file into TaskManager's list, and Start schedules that list
 * through AlertReceiver. Before any Reload the list is empty, so Start schedules nothing. Every
 * button handler and onResume end in fillStatus, which rebuilds the whole list view from the
 * current state of both classes.
 */
package it.ap.chronotrigger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.velbetec.sl4a.chronotrigger.R;
import it.ap.chronotrigger.AlertReceiver.ScheduledTask;
import it.ap.chronotrigger.TaskManager.Task;

public class MainActivity extends Activity {
  
  public static final String ACTION_NOTIFY = "it.example.scriptlauncher.MainActivity.ACTION_NOTIFY";  

  private Button btnOpenEdit;
  private Button btnReload;
  private Button btnStart;
  private Button btnStop;

  private LinearLayout scrollData;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    btnOpenEdit = (Button) findViewById(R.id.btnOpenEdit);
    btnReload = (Button) findViewById(R.id.btnReload);
    btnStart = (Button) findViewById(R.id.btnStart);
    btnStop = (Button) findViewById(R.id.btnStop);
    scrollData = (LinearLayout) findViewById(R.id.scrollData);
    btnOpenEdit.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        final Intent intent = new Intent(MainActivity.this, EditFileActivity.class);
        startActivity(intent);
      }
    });
    btnReload.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        // The file is parsed only here, so edits made in the editor take effect after pressing
        // Reload.
        TaskManager.reload(MainActivity.this);
        fillStatus();
      }
    });
    btnStart.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        // Cancelling first keeps a second Start from adding a duplicate chain of alarms for each
        // task.
        AlertReceiver.stop(MainActivity.this);
        TaskManager.schedule(MainActivity.this);
        fillStatus();
      }
    });
    btnStop.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        AlertReceiver.stop(MainActivity.this);
        fillStatus();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes on return from the editor and after alarms have fired or rescheduled while the
    // screen was away.
    fillStatus();
  }
  
  /**
   * Only one of Start and Stop is visible, chosen by whether AlertReceiver still holds any pending
   * alarm. The list is cleared and refilled in a fixed order: the status header, then a row per
   * parsed task, then a row per pending alarm.
   */
  private void fillStatus() {
    final boolean running = AlertReceiver.isRunning();
    if (running) {
      btnStart.setVisibility(View.GONE);
      btnStop.setVisibility(View.VISIBLE);
    } else {
      btnStart.setVisibility(View.VISIBLE);
      btnStop.setVisibility(View.GONE);
    }
    scrollData.removeAllViews();
    scrollData.addView(getStatusView(running));
    for (final Task t : TaskManager.list(this)) {
      final View itemView = getItemView(t);
      scrollData.addView(itemView);
    }
    for (final ScheduledTask t : AlertReceiver.list(this)) {
      final View itemView = getItemView(t);
      scrollData.addView(itemView);
    }
  }
  
  private View getStatusView(boolean running) {
    final LinearLayout itemView = new LinearLayout(this);
    itemView.setOrientation(LinearLayout.VERTICAL);
    itemView.setGravity(Gravity.CENTER);
    final TextView tv1 = new TextView(this);
    if (running) {
      tv1.setText("Tasks are running");
    } else {
      tv1.setText("Tasks are not running");
    }
    tv1.setTextSize(20);
    tv1.setPadding(10, 10, 10, 10);
    itemView.addView(tv1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    View separator = new View(this);
    separator.setBackgroundResource(R.drawable.separator);
    itemView.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
    return itemView;
  }
  
  /**
   * Row for a parsed task, showing the values in seconds as written in the file. For the file line
   * "0 3600 24 x.py" this row shows delay 3600.
   */
  private View getItemView(Task t) {
    final LinearLayout itemView = new LinearLayout(this);
    final int bg = Color.parseColor("#FF000030");
    itemView.setOrientation(LinearLayout.VERTICAL);
    itemView.setGravity(Gravity.CENTER_VERTICAL);
    itemView.setBackgroundColor(bg);
    final TextView tv1 = new TextView(this);
    tv1.setText(t.getTask());
    tv1.setTextSize(14);
    tv1.setBackgroundColor(bg);
    itemView.addView(tv1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    final TextView tv2 = new TextView(this);
    tv2.setText("Initial delay: "+t.getInitialDelay()+" delay: "+t.getDelay()+" repeat: "+t.getRepeat());
    tv2.setTextSize(12);
    tv2.setBackgroundColor(bg);
    itemView.addView(tv2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    View separator = new View(this);
    separator.setBackgroundResource(R.drawable.separator);
    itemView.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
    return itemView;
  }

  /**
   * Row for a pending alarm. Its delay is in milliseconds, so the same task shows delay 3600000
   * here, and the background colour differs from the task rows.
   */
  private View getItemView(ScheduledTask t) {
    final LinearLayout itemView = new LinearLayout(this);
    final int bg = Color.parseColor("#FF300000");
    itemView.setOrientation(LinearLayout.VERTICAL);
    itemView.setGravity(Gravity.CENTER_VERTICAL);
    itemView.setBackgroundColor(bg);
    final TextView tv1 = new TextView(this);
    tv1.setText(t.getScript());
    tv1.setTextSize(14);
    tv1.setBackgroundColor(bg);
    itemView.addView(tv1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    final TextView tv2 = new TextView(this);
    // After each run the repeat count shown here drops by one, because onReceive schedules the
    // next run with repeat minus one.
    tv2.setText("Scheduled: "+t.getWhen()+" delay: "+t.getDelay()+" repeat: "+t.getRepeat());
    tv2.setTextSize(12);
    tv2.setBackgroundColor(bg);
    itemView.addView(tv2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    View separator = new View(this);
    separator.setBackgroundResource(R.drawable.separator);
    itemView.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
    return itemView;
  }
  
}
