/*
 * Drives the ChronoTrigger app under Robolectric from the outside: each test writes a tasks file
 * into the folder TaskManager.getFold gives, clicks buttons on MainActivity and EditFileActivity,
 * then checks the rows in scrollData, the alarms held by the shadow AlarmManager, the intents
 * started and the log file. setUp must run before each test because the schedule and task list
 * outlive a single activity. The usual path is launch, Reload, Start, then fire the alarm that was
 * set, with the main looper drained so its handling finishes before anything is asserted.
 */
package it.ap.chronotrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.googlecode.android_scripting.Constants;

import it.velbetec.sl4a.chronotrigger.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChronoTriggerTest {

  private Application app;
  private ShadowAlarmManager alarms;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The shadow records every alarm the app sets through the system AlarmManager, so tests can
    // read them back with getScheduledAlarms and getNextScheduledAlarm.
    alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
    // the schedule and the task list are static: start each test from an empty one
    AlertReceiver.stop(app);
    TaskManager.reload(app);
  }

  private MainActivity launch() {
    final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() takes the activity through create, start and resume, so its views are laid out and
    // clickable when it is returned.
    return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
  }

  private EditFileActivity openEditor(MainActivity main) {
    // Under Robolectric the click only records the intent. The editor is then built from that
    // intent after its target class is checked.
    main.findViewById(R.id.btnOpenEdit).performClick();
    final Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(EditFileActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(EditFileActivity.class, next).setup().get();
  }

  /**
   * The first child of scrollData holds the status header in its first TextView. Every later child
   * is a row whose two TextViews are joined as "script | details", for example "/a.py | Initial
   * delay: 5 delay: 60 repeat: 3". A size of 1 therefore means no task is listed.
   */
  private static List<String> rows(MainActivity main) {
    final ViewGroup data = main.findViewById(R.id.scrollData);
    final List<String> rows = new ArrayList<String>();
    rows.add(((TextView) ((ViewGroup) data.getChildAt(0)).getChildAt(0)).getText().toString());
    for (int i = 1; i < data.getChildCount(); i++) {
      final ViewGroup row = (ViewGroup) data.getChildAt(i);
      rows.add(((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText());
    }
    return rows;
  }

  private static void assertRunning(MainActivity main, boolean running) {
    assertEquals(running ? "Tasks are running" : "Tasks are not running", rows(main).get(0));
    // Exactly one of Start and Stop may be visible, and which one must agree with the header text.
    assertEquals(running ? View.GONE : View.VISIBLE, main.findViewById(R.id.btnStart).getVisibility());
    assertEquals(running ? View.VISIBLE : View.GONE, main.findViewById(R.id.btnStop).getVisibility());
  }

  private File externalFile(String name) {
    return new File(TaskManager.getFold(app), name);
  }

  private void writeTasks(String text) throws Exception {
    Files.write(externalFile("tasks").toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static void waitFinishing(Activity activity) throws InterruptedException {
    // Polls up to 100 times at 50 ms, about five seconds in all, so a finish that comes some time
    // after the click still passes.
    for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
      Thread.sleep(50);
    }
    assertTrue(activity.isFinishing());
  }

  private void fire(ScheduledAlarm alarm) throws Exception {
    // Sending the PendingIntent only posts work to the main looper. idle() runs it, so the script
    // launch and the next alarm exist when this returns.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Reload must come before Start because Start schedules whatever is loaded. The earliest alarm
   * set is returned.
   */
  private ScheduledAlarm startOne(String line) throws Exception {
    writeTasks(line);
    final MainActivity main = launch();
    main.findViewById(R.id.btnReload).performClick();
    main.findViewById(R.id.btnStart).performClick();
    return alarms.getNextScheduledAlarm();
  }

  @Test
  public void startShowsTasksNotRunning() {
    final MainActivity main = launch();
    assertRunning(main, false);
    assertEquals(1, rows(main).size());
  }

  @Test
  public void editOpensTemplateWhenNoTasksFile() {
    final EditFileActivity editor = openEditor(launch());
    final String shown = ((EditText) editor.findViewById(R.id.editText)).getText().toString();
    // With no tasks file, the editor shows a template that opens with the line format.
    assertTrue(shown, shown.startsWith("# File format is:\n# INITIAL_DELAY  DELAY  NUM_REPETITION  SCRIPT_FILE\n"));
  }

  @Test
  public void saveWritesTasksFileAndCloses() throws Exception {
    writeTasks("10 0 1 /old.py\n");
    final EditFileActivity editor = openEditor(launch());
    final EditText edit = editor.findViewById(R.id.editText);
    // The editor first shows the existing file text unchanged, and Save replaces that text with
    // the edit.
    assertEquals("10 0 1 /old.py\n", edit.getText().toString());
    edit.setText("0 60 2 /new.py\n");
    editor.findViewById(R.id.btnSave).performClick();
    waitFinishing(editor);
    assertEquals("0 60 2 /new.py\n", read(externalFile("tasks")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("File saved", ShadowToast.getTextOfLatestToast());
    // a toast's handler must run on a looper that loops: the main one
    assertEquals(Looper.getMainLooper(), ((Handler) ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mHandler")).getLooper());
  }

  @Test
  public void discardAsksOnlyAfterAChange() {
    final MainActivity main = launch();
    // Discarding unedited text closes the editor with no dialog. After an edit, the negative
    // button keeps it open and the positive one closes it.
    final EditFileActivity unchanged = openEditor(main);
    unchanged.findViewById(R.id.btnDiscard).performClick();
    assertTrue(unchanged.isFinishing());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    final EditFileActivity changed = openEditor(main);
    ((EditText) changed.findViewById(R.id.editText)).setText("1 1 1 /x.py");
    changed.findViewById(R.id.btnDiscard).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Close discarding changes?", shadowOf(ask).getTitle().toString());
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(changed.isFinishing());
    changed.findViewById(R.id.btnDiscard).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(changed.isFinishing());
  }

  @Test
  public void reloadListsWellFormedTasksOnly() throws Exception {
    // Of these six lines, the comment, the blank line, the three-field line and the line with "x"
    // are skipped. Leading, trailing and repeated spaces are accepted. That leaves the header plus
    // two task rows, so the count is 3.
    writeTasks("# 1 2 3 /comment.py\n\n5 60 3 /a.py\n  0 0 0   /b.py  \n1 2 /short.py\n1 x 2 /nan.py\n");
    final MainActivity main = launch();
    main.findViewById(R.id.btnReload).performClick();
    assertEquals(3, rows(main).size());
    assertEquals("/a.py | Initial delay: 5 delay: 60 repeat: 3", rows(main).get(1));
    assertEquals("/b.py | Initial delay: 0 delay: 0 repeat: 0", rows(main).get(2));
  }

  @Test
  public void startSchedulesEachTask() throws Exception {
    writeTasks("5 60 3 /a.py\n0 0 0 /b.py\n");
    final MainActivity main = launch();
    main.findViewById(R.id.btnReload).performClick();
    // before and after bracket the Start click. Taking away a's 5 s initial delay, shown as 5000
    // ms, and b's zero delay must each land inside that window, which shows that delays given in
    // seconds become milliseconds from now.
    final long before = System.currentTimeMillis();
    main.findViewById(R.id.btnStart).performClick();
    final long after = System.currentTimeMillis();
    final List<ScheduledAlarm> set = alarms.getScheduledAlarms();
    assertEquals(2, set.size());
    long a = 0;
    long b = 0;
    for (final ScheduledAlarm alarm : set) {
      assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
      final Intent i = shadowOf(alarm.operation).getSavedIntent();
      if ("/a.py".equals(i.getStringExtra("script"))) {
        a = alarm.triggerAtTime - 5000;
      } else {
        b = alarm.triggerAtTime;
      }
    }
    assertTrue(a >= before && a <= after);
    assertTrue(b >= before && b <= after);
    assertRunning(main, true);
    // Header plus four rows. Row 3 must be a scheduled entry, with the delay now in milliseconds
    // (60 becomes 60000) and its date shown as dd/dd/dddd.
    assertEquals(5, rows(main).size());
    assertTrue(rows(main).get(3), rows(main).get(3).matches("/(a|b)\\.py \\| Scheduled: \\d\\d/\\d\\d/\\d{4} .* delay: (60000|0) repeat: (3|0)"));
  }

  @Test
  public void dueAlarmLaunchesScriptAndSetsNextRun() throws Exception {
    // A due alarm starts the SL4A launcher component with the background-script action and the
    // task's path. The next alarm counts repeat down from 3 to 2 and keeps 60000 ms.
    fire(startOne("0 60 3 /sdcard/sl4a/scripts/a.py\n"));
    final Intent run = shadowOf(app).getNextStartedActivity();
    assertEquals(Constants.SL4A_SERVICE_LAUNCHER_COMPONENT_NAME, run.getComponent());
    assertEquals("com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT", run.getAction());
    assertEquals("/sdcard/sl4a/scripts/a.py", run.getStringExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH"));
    final ScheduledAlarm next = alarms.getNextScheduledAlarm();
    assertEquals(2, shadowOf(next.operation).getSavedIntent().getIntExtra("repeat", -1));
    assertEquals(60000, shadowOf(next.operation).getSavedIntent().getIntExtra("delay", -1));
    assertEquals(1, AlertReceiver.list(app).length);
  }

  @Test
  public void stopCancelsAlarms() throws Exception {
    final ScheduledAlarm alarm = startOne("60 60 3 /a.py\n");
    // startOne already launched one MainActivity, so this fresh one reads the running state kept
    // outside any single activity.
    final MainActivity main = launch();
    assertRunning(main, true);
    main.findViewById(R.id.btnStop).performClick();
    assertRunning(main, false);
    assertTrue(shadowOf(alarm.operation).isCanceled());
  }

  @Test
  public void actionsAreLoggedWithTimestamps() throws Exception {
    startOne("60 60 3 /a.py\n");
    // Only the last three log lines are checked: loading the task, then a clearing entry, then the
    // scheduling entry. Each starts with a dd/dd/dddd hh:mm:ss timestamp.
    final String[] lines = read(externalFile("log.txt")).split("\n");
    final String stamp = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d ";
    final int n = lines.length;
    assertTrue(lines[n - 3], lines[n - 3].matches(stamp + "TaskManager.manageLine\\(\\): adding task for /a.py -- 60 - 60 - 3"));
    assertTrue(lines[n - 2], lines[n - 2].matches(stamp + "AlertReceiver.stop\\(\\): clearing schedule"));
    assertTrue(lines[n - 1], lines[n - 1].matches(stamp + "AlertReceiver.start\\(\\): Scheduling /a.py -- initialDelay: 60000 delay: 60000"));
  }

  // rules that the jobs rest on

  @Test
  public void rescheduleRaisesShortDelayToTenSecondsAndCountsDown() throws Exception {
    // A 2 s delay is raised to 10000 ms. The next trigger is therefore at least 10 s after before,
    // and repeat drops from 3 to 2.
    final long before = System.currentTimeMillis();
    fire(startOne("0 2 3 /a.py\n"));
    final ScheduledAlarm next = alarms.getNextScheduledAlarm();
    assertTrue(next.triggerAtTime >= before + 10000);
    assertEquals(10000, shadowOf(next.operation).getSavedIntent().getIntExtra("delay", -1));
    assertEquals(2, shadowOf(next.operation).getSavedIntent().getIntExtra("repeat", -1));
  }

  @Test
  public void lastRepeatSetsNoNextRun() throws Exception {
    // With repeat 1, firing still launches the script but sets no further alarm and leaves the app
    // not running.
    fire(startOne("0 60 1 /a.py\n"));
    assertNull(alarms.getNextScheduledAlarm());
    assertFalse(AlertReceiver.isRunning());
    assertNotNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void withoutStoragePermissionTasksGoToPrivateFilesAndNothingIsLogged() throws Exception {
    final File log = externalFile("log.txt");
    // The log's length is taken before any action, so the last assertion proves nothing was
    // appended.
    final long logged = log.length();
    // Robolectric grants every permission its app requests: this app holds none
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
    final MainActivity main = launch();
    final EditFileActivity editor = openEditor(main);
    ((EditText) editor.findViewById(R.id.editText)).setText("1 1 1 /p.py\n");
    editor.findViewById(R.id.btnSave).performClick();
    waitFinishing(editor);
    // Without the permission, the saved text goes to the app's private files, and no tasks file
    // appears beside the log.
    assertEquals("1 1 1 /p.py\n", read(app.getFileStreamPath("tasks")));
    assertFalse(new File(log.getParentFile(), "tasks").exists());
    main.findViewById(R.id.btnReload).performClick();
    // Reload reads back that private file.
    assertEquals("/p.py | Initial delay: 1 delay: 1 repeat: 1", rows(main).get(1));
    assertEquals(logged, log.length());
  }
}
