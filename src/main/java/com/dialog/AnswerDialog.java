/*
 * A confirmation dialog that renders an HTML title, loads a page into a WebView, offers a checkbox
 * and reports the user's choice through AnswerDialogListener. The constructor calls init, which
 * inflates dialog_answer and wires every view. Tapping ok reports the checkbox state as "true" or
 * "false", and tapping cancel reports "cancel"; both then dismiss. The touch flag decides whether
 * a tap on the backdrop dismisses, and backable decides whether the back key does.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.User;

public class AnswerDialog extends SafeDialog implements View.OnClickListener {

    /**
     * Optional receiver of the choice; onClick checks it for null and still dismisses without it.
     */
    public AnswerDialogListener listener;

    Context context = null;
    TextView title, cancel, ok;
    WebView webview;
    LinearLayout content;
    RelativeLayout root;
    User user;
    /**
     * The back key is consumed either way; this flag only decides whether it also dismisses.
     */
    public boolean backable = true;
    /**
     * When false, taps on the backdrop root are ignored and the dialog stays open.
     */
    boolean touch = true;
    CheckBox c_check;
    View c_check_div;
    TextView c_check_text;
    View center;

    public AnswerDialog(Context context, String _title, String uri, String left, String right) {
        super(context, R.style.BgDialog);
        this.context = context;
        user = new User(context);
        init(context, _title, uri, left, right);
    }

    public void SetListener(AnswerDialogListener _listener) {
        listener = _listener;
    }

    public void setTouch(boolean b) {
        touch = b;
    }

    public void init(Context context, String _title, String uri, String left, String right) {
        this.context = context;
        user = new User(context);
        // The content view must be set before the findViewById calls below, or they cannot find
        // the layout's views. _title and left must be non-null because equals is called on them.
        setContentView(R.layout.dialog_answer);

        title = (TextView) findViewById(R.id.title);
        webview = (WebView) findViewById(R.id.webview);
        c_check = (CheckBox) findViewById(R.id.c_check);
        ok = (TextView) findViewById(R.id.ok);
        cancel = (TextView) findViewById(R.id.cancel);
        center = findViewById(R.id.center);
        c_check_div = findViewById(R.id.c_check_div);
        c_check_text = (TextView) findViewById(R.id.c_check_text);
        // The surrounding row and the label both toggle the box through click, so the whole row
        // acts as the checkbox.
        c_check_div.setOnClickListener(click);
        c_check_text.setOnClickListener(click);

        webview.loadUrl(uri);
        title.setText(user.readHTML(_title));
        // LinkMovementMethod makes links in the HTML title respond to taps.
        title.setMovementMethod(LinkMovementMethod.getInstance());
        if (_title.equals("")) title.setVisibility(View.GONE);

        root = (RelativeLayout) findViewById(R.id.root);
        root.setOnClickListener(this);

        content = (LinearLayout) findViewById(R.id.content);
        // content gets a listener whose id matches no case, so taps inside the card are consumed
        // there and never reach root's dismiss.
        content.setOnClickListener(this);

        cancel.setText(left);
        ok.setText(right);
        // An empty left label hides cancel together with the center divider, which leaves ok as
        // the only button.
        if (left.equals("")) {
            cancel.setVisibility(View.GONE);
            center.setVisibility(View.GONE);
        }

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusColor("white");
        setNavColor("white");
    }

    public void setBackAble(boolean b) {
        backable = b;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backable) dismiss();
            // Returning true stops the default back handling, which would otherwise close the
            // dialog even when backable is false.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (c_check.isChecked()) {
                c_check.setChecked(false);
            } else {
                c_check.setChecked(true);
            }
        }
    };

    @Override
    public void onClick(View view) {
        // If the box is ticked and ok is tapped, the listener gets Select("true") and then the
        // dialog closes.
        switch (view.getId()) {
            case R.id.other:
                if (listener != null) listener.Select("other");
                dismiss();
                break;
            case R.id.cancel:
                if (listener != null) listener.Select("cancel");
                dismiss();
                break;
            case R.id.ok:
                if (listener != null) listener.Select(String.valueOf(c_check.isChecked()));
                dismiss();
                break;
            case R.id.root:
                if (touch) dismiss();
                break;
        }
    }

    public interface AnswerDialogListener {
        void Select(String args);
    }

}
