/*
 * Text editor for the raw task file. The text comes from TaskManager.loadFile. Save writes it on a
 * worker thread behind a wait dialog and closes the screen only when the write succeeds. Discard
 * closes at once when the text is unchanged and otherwise asks for confirmation.
 */
package it.ap.chronotrigger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.velbetec.sl4a.chronotrigger.R;

public class EditFileActivity extends Activity {

  /**
   * Text as loaded, kept as the baseline that Discard compares against.
   */
  private String originalText;
  private Button btnSave;
  private Button btnDiscard;
  private EditText tv;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit);
    btnSave = (Button) findViewById(R.id.btnSave);
    btnDiscard = (Button) findViewById(R.id.btnDiscard);
    tv = (EditText) findViewById(R.id.editText);
    originalText = TaskManager.loadFile(this);
    tv.setText(originalText);
    btnSave.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        // saveFile runs on the worker thread that doWaitDialog starts; its toast is posted to the
        // main looper, so it still shows.
        Utility.doWaitDialog(EditFileActivity.this, "Saving", "Please wait...", new Runnable() {
          public void run() {
            // On failure the editor stays open with the text intact, so the user can retry.
            if (TaskManager.saveFile(EditFileActivity.this, tv.getText())) {
              finish();
            }
          }
        });
      }
    });
    btnDiscard.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        // A null baseline counts as changed, so the confirmation dialog is shown.
        if (originalText != null && originalText.equals(tv.getText().toString())) {
          finish();
        } else {
          Utility.doOkCancelDialog(EditFileActivity.this, "Close discarding changes?", "Yes", "No", new Runnable() {
            public void run() {
              finish();
            }
          }, null);
        }
      }
    });
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    savedInstanceState.putCharSequence("text", tv.getText());
    savedInstanceState.putString("modified", originalText);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState.containsKey("text")) {
      tv.setText(outState.getCharSequence("text"));
      originalText = outState.getString("modified");
    }
  }
  
}
