/*
 * A message conversation with the user given by the uid2 extra, with text input, an emoji panel
 * and hold-to-record voice messages, all handed to LetterListView, which loads and appends the
 * messages. The keyboard and the panel are kept apart: face_state tracks the panel, and focusing
 * the text, opening the keyboard or pressing back closes the panel, while showing the panel hides
 * the keyboard. Several fields are static so static helpers can reach them, and onResume points
 * them back at the active instance. Sending text needs a stored phone number, and recording needs
 * the audio permission.
 */
package com.jalvinor.qingsu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dialog.MsgDialog;
import com.dialog.ShareDialog;
import com.dialog.VoiceDialog;
import com.elmetec.FacePager;
import com.elmetec.FacePagerAdapter;
import com.elmetec.LetterListView;
import com.my.MyActivity;

import tools.Say;
import tools.Title;
import tools.User;

public class LetterActivity extends MyActivity implements ViewPager.OnPageChangeListener {
    Title title;
    /**
     * letter_text, context, face_div and face_state are static so the static openKeyboard and
     * closeFace can reach them. They point at the most recently resumed LetterActivity.
     */
    static EditText letter_text;
    RadioGroup radio;
    FacePager pager;
    FacePagerAdapter face_adapter;
    VoiceDialog dlg;
    VoiceDialog.VoiceListener listener;
    static Context context;
    String url = "";
    int pageSize = 20;
    LetterListView listview;
    String uid, sid, uid2, type = "text", id = "0", item = "home", remark = "";
    User user;
    LinearLayout letter_edit_div;
    TextView letter_audio;
    static LinearLayout face_div;
    /**
     * 0 means the face panel is hidden and 1 means it is shown. Being static, the value is set
     * again from the panel's visibility each time an instance resumes.
     */
    static int face_state;
    static boolean face_load;
    LetterAdapter letter_adapter;
    /**
     * The title's more button opens UserActivity for uid2, the other side of the conversation.
     */
    private View.OnClickListener more_click = new View.OnClickListener() {
        public void onClick(View v) {
            Intent info = new Intent(context, UserActivity.class);
            Bundle bd = new Bundle();
            bd.putString("uid", uid2);
            info.putExtras(bd);
            context.startActivity(info);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.letter);
        context = this;
        user = new User(this);
        // Optional extras keep their defaults when absent: item "home", id "0" and remark "".
        if (user.Request("item") != null) {
            item = user.Request("item");
        }
        if (user.Request("id") != null) {
            id = user.Request("id");
        }
        if (user.Request("remark") != null) {
            remark = user.Request("remark");
        }

        sid = user.getSID();
        uid = user.getUID();
        uid2 = user.Request("uid2");
        url = getString(R.string.server) + "letter/get.jsp?sid=" + sid + "&uid2=" + uid2;
        // The checker must exist before the record button can be touched, because ACTION_DOWN
        // queries it.
        mPermissionsChecker = new PermissionsChecker(this); // 权限检测器
        letter_text = findViewById(R.id.letter_text);
        letter_edit_div = findViewById(R.id.letter_edit_div);
        letter_audio = findViewById(R.id.letter_audio);
        title = findViewById(R.id.title);
        title.setMore(R.drawable.title_user, more_click);
        face_div = findViewById(R.id.face_div);
        radio = findViewById(R.id.radioGroup);
        // These setup calls rely on letter_text, face_div, letter_audio and title having been
        // found above.
        initFocus();
        initClickListener();
        initVoiceClick();
        // When an item extra is present, the list address switches to uid2=-1 and the title is
        // replaced. This has to happen before initLetter, which hands url to the list.
        if (user.Request("item") != null) {
            url = getString(R.string.server) + "letter/get.jsp?sid=" + sid + "&uid2=-1";
            title.setText("回复");
        }
        initLetter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another LetterActivity may have overwritten the static fields, so they are pointed back
        // at this instance and face_state is rebuilt from this panel's visibility.
        context = this;
        letter_text = findViewById(R.id.letter_text);
        face_div = findViewById(R.id.face_div);
        face_state = face_div.getVisibility() == View.VISIBLE ? 1 : 0;
        // letter_adapter is created in onCreate through initLetter, so this redraw relies on
        // onCreate having completed.
        letter_adapter.notifyDataSetChanged();
    }

    public void initFocus() {
        letter_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus hides an open emoji panel, so the keyboard and the panel do not
                // show together.
                if (hasFocus) {
                    if (face_state == 1) {
                        closeFace();
                    }
                }
            }
        });
    }

    /**
     * Built lazily the first time the panel opens. The call to onPageSelected(0) brings the radio
     * indicator in line with the first page.
     */
    public void initFace() {
        pager = findViewById(R.id.viewpager);
        face_adapter = new FacePagerAdapter(context);
        face_adapter.setEditText(letter_text);
        pager.setAdapter(face_adapter);
        pager.setOnPageChangeListener(this);
        onPageSelected(0);
    }

    /**
     * The panel is closed first. SHOW_FORCED then asks for the keyboard even where the system
     * would not show it on its own.
     */
    public static void openKeyboard() {
        if (face_state == 1) {
            closeFace();
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(letter_text, InputMethodManager.SHOW_FORCED);
    }

    public void CloseKeyBoard() {
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The face button toggles between two states. From 0, the pager is built if needed, the panel
     * is shown and the keyboard hidden. From 1, openKeyboard closes the panel and brings the
     * keyboard back.
     */
    public void ChangeFace() {
        switch (face_state) {
            case 0:
                if (face_adapter == null) {
                    initFace();
                }
                face_div.setVisibility(View.VISIBLE);
                face_state = 1;
                CloseKeyBoard();
                break;
            case 1:
                openKeyboard();
                break;
        }
    }

    public static void closeFace() {
        face_div.setVisibility(View.GONE);
        face_state = 0;
    }

    public void initLetter() {
        listview = findViewById(R.id.listview);
        // Item, id and remark are given to the list before setData, so they are in place when it
        // loads.
        listview.setItems(item, id, remark);
        letter_adapter = new LetterAdapter(context);
        listview.setNick(title.title_text);
        listview.setData(letter_adapter, url, 10);
    }

    /**
     * Switching to voice hides the text area and the send button, shows the record button, and
     * closes both the keyboard and the panel. Switching back restores the text controls but opens
     * neither.
     */
    public void ChangeType() {
        ImageView type_btn = findViewById(R.id.letter_voice);
        ImageView face_btn = findViewById(R.id.letter_face);
        Button button = findViewById(R.id.letter_button);
        if (type.equals("text")) {
            type = "voice";
            type_btn.setImageResource(R.drawable.letter_input);
            letter_edit_div.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            letter_audio.setVisibility(View.VISIBLE);
            CloseKeyBoard();
            closeFace();
        } else {
            type = "text";
            type_btn.setImageResource(R.drawable.letter_voice);
            letter_edit_div.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            letter_audio.setVisibility(View.GONE);
        }
    }

    public void initClickListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bd = new Bundle();
                switch (v.getId()) {
                    case R.id.letter_face:
                        ChangeFace();
                        break;
                    case R.id.letter_text:
                        openKeyboard();
                        break;
                    case R.id.letter_voice:
                        ChangeType();
                        break;
                    case R.id.letter_button:
                        send();
                        break;
                    default:
                        break;
                }
            }

        };
        ImageView type_btn = findViewById(R.id.letter_voice);
        Button button = findViewById(R.id.letter_button);
        ImageView face_btn = findViewById(R.id.letter_face);
        type_btn.setOnClickListener(listener);
        button.setOnClickListener(listener);
        face_btn.setOnClickListener(listener);
        letter_text.setOnClickListener(listener);
    }

    public void AskPhone() {
        if (context == null) {
            return;
        }
        MsgDialog builder = new MsgDialog(context, "温馨提示", "绑定手机号后才能发私信",
                "取消", "绑定手机号");
        builder.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String res) {
                if (res.equals("ok")) {
                    Intent info = new Intent(context, RegistPhoneActivity.class);
                    Bundle bd = new Bundle();
                    bd.putString("act", "phone");
                    info.putExtras(bd);
                    context.startActivity(info);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
            }
        };
        builder.show();
    }

    /**
     * A missing phone cookie counts as "no" and leads to the bind prompt. Empty text is ignored,
     * but whitespace-only text is sent. The box is cleared once LetterAdd has taken the message.
     */
    public void send() {
        String phone = user.getCookie("phone");
        if (phone == null) {
            phone = "no";
        }
        if (phone.equals("no")) {
            AskPhone();
        } else {
            String text = letter_text.getText().toString();
            if (text.equals("")) {
                return;
            }
            listview.LetterAdd(sid, uid, uid2, text, "text", null);
            letter_text.setText("");
        }
    }

    public void Share() {
        // ShareAction's static fields are set before the dialog is shown.
        ShareAction.action = "unlock";
        ShareAction.context = context;
        ShareDialog dialog = new ShareDialog(context);
        dialog.setTouch(false);
        dialog.show();
    }

    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Checks the radio button at the same index, so the radio group needs at least as many
     * children as the pager has pages.
     */
    public void onPageSelected(int page) {
        face_adapter.setPage(page);
        ((RadioButton) radio.getChildAt(page)).setChecked(true);
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any delete key event other than a release is consumed here, so the focused view never
        // receives it and EditDelete does the deleting instead. Back with the panel open closes
        // the panel rather than leaving the screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() != KeyEvent.ACTION_UP) {
            EditDelete();
            return true;
        } else if (face_state == 1 && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) {
            closeFace();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Deletes one character before the cursor, or a whole bracketed token when that character is
     * "]". For "hi[ab]" with the cursor at 6, lastIndexOf("[") is 2, so characters 2 to 6 go and
     * "hi" remains. A "]" with no "[" before it deletes nothing.
     */
    public void EditDelete() {
        int index = letter_text.getSelectionStart();
        if (index == 0) {
            return;
        }
        String text = letter_text.getText().toString().substring(0, index);
        String last = text.substring(index - 1, index);
        Editable editable = letter_text.getText();
        if (!last.equals("]")) {
            editable.delete(index - 1, index);
        } else {
            int start = text.lastIndexOf("[");
            if (start != -1) {
                editable.delete(start, index);
            }
        }
    }

    private PermissionsChecker mPermissionsChecker; // 权限检测器
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Opens the permission screen for the audio permission with request code 11.
     */
    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, 11, PERMISSIONS);
    }

    public void initVoiceClick() {
        listener = new VoiceDialog.VoiceListener() {
            // Receives the recorded length in seconds and adds the clip to the list through
            // VoiceAdd.
            public void finish(int sec) {
                String guest = sec + "秒的语音";
                if (guest.equals("")) {
                    return;
                }
                listview.VoiceAdd(sid, uid, uid2, sec);
            }
        };
        // Pressing starts recording only when the permission is held. Otherwise the permission
        // screen opens and dlg stays null, so the rest of the gesture does nothing. Returning true
        // keeps MOVE, UP and CANCEL coming to this listener.
        letter_audio.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
                            startPermissionsActivity();
                        } else {
                            dlg = new VoiceDialog(context, listener);
                            dlg.show();
                            letter_audio.setBackgroundResource(R.drawable.letter_audio_press);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Release stops the dialog and restores the button background. CANCEL does
                        // the same and also tells the user that recording failed.
                        if (dlg != null) {
                            dlg.stop();
                            dlg = null;
                            letter_audio.setBackgroundResource(R.drawable.letter_audio);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dlg != null) {
                            // Raw screen coordinates, not coordinates relative to the button, are
                            // passed to the dialog.
                            dlg.move(x, y);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (dlg != null) {
                            dlg.stop();
                            dlg = null;
                            Say.show(context, "info", "录音失败，请开启手机的录音权限");
                            letter_audio.setBackgroundResource(R.drawable.letter_audio);
                        }
                        break;
                }
                return true;
            }
        });
    }
}
