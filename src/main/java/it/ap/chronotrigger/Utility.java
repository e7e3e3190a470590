/*
 * Dialog and toast helpers for code running either on the main thread or on a worker thread.
 * doToast posts to the main looper, doWaitDialog pairs a blocking progress dialog with a
 * background thread, and doOkCancelDialog wraps a two-button confirmation.
 */
package it.ap.chronotrigger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Utility {
  
  public static void doToast(final Context ctx, final String text) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
      }
    });
  }
  
  public static void doWaitDialog(final Context ctx, String title, String text, final Runnable task) {
    // The dialog is built on the calling thread, so a thread without a Looper gets one prepared
    // first.
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }
    // The dialog is indeterminate and cannot be cancelled, so it stays up until the task ends.
    final ProgressDialog pd = ProgressDialog.show(ctx, title, text, true, false); 
    new Thread(new Runnable() {
      public void run() {
        try {
          task.run();
        } finally {
          // Dismissing in finally removes the dialog even when the task throws.
          pd.dismiss();
        }
      }
    }).start();
  }
  
  /**
   * Either callback may be null, in which case that button only closes the dialog.
   */
  public static void doOkCancelDialog(Context ctx, String title, String okBtn, String cancelBtn, final Runnable onOk, final Runnable onCancel) {
    final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
    alert.setTitle(title);
    alert.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        if (onOk != null) {
          onOk.run();
        }
      }
    });
    alert.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
        if (onCancel != null) {
          onCancel.run();
        }
      }
    });
    alert.show();
  }
  
}
