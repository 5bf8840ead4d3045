/*
 * A text-entry dialog that can be pre-filled with setEdit. On ok it hands the typed text to
 * AnswerTextDialogListener and dismisses. On cancel it only dismisses, with no callback.
 * SetListener must be called before the user can tap ok, because ok calls the listener without a
 * null check.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.User;

public class AnswerTextDialog extends SafeDialog implements View.OnClickListener {

    public AnswerTextDialogListener listener;

    Context context = null;
    TextView title, cancel, ok;
    User user;

    EditText edit;

    public AnswerTextDialog(Context context) {
        super(context, R.style.BgDialog);
        this.context = context;
        // The layout is inflated in the constructor, so setEdit works as soon as the dialog
        // exists, even before show.
        setContentView(R.layout.dialog_answer_text);
        this.context = context;
        user = new User(context);

        title = (TextView) findViewById(R.id.title);
        edit = (EditText) findViewById(R.id.edit);

        ok = (TextView) findViewById(R.id.ok);
        cancel = (TextView) findViewById(R.id.cancel);

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
    }

    public void SetListener(AnswerTextDialogListener _listener) {
        listener = _listener;
    }

    /**
     * Puts the caret after the text, so "abc" leaves the selection at index 3. t must be non-null.
     */
    public void setEdit(String t) {
        edit.setText(t);
        edit.setSelection(t.length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel closes the dialog without telling the listener.
            case R.id.cancel:
                this.dismiss();
                break;
            case R.id.ok:
                // The text is read at the moment ok is tapped and is passed as-is, including an
                // empty string.
                listener.Select(edit.getText().toString());
                this.dismiss();
                break;
        }
    }

    public interface AnswerTextDialogListener {
        void Select(String args);
    }

}
