/*
 * Connects an EditText, an emoji GridView and a delete view. Tapping a cell inserts its code as
 * [code] at the cursor and re-renders the text with emoji images. The delete view sends a
 * backspace key to the field. initView must run before any tap, since both listeners use edit.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

public class EmojiView
{
    Context context;
    Activity activity;

    GridView gridview;
    EmojiAdapter emojiAdapter;
    View emoji_del;
    EditText edit;

    public EmojiView(Context c)
    {
        context = c;
        activity = (Activity) context;
    }

    public void initView(EditText e, GridView g, View d)
    {
        edit = e;
        gridview = g;
        emoji_del = d;

        int screenw = DisplayUtils.getScreenWidthPixels(activity);
        int spacing = DisplayUtils.dp2px(context, 8);
        // Eight columns with nine gaps: two edges plus seven between cells. With a 1080 px screen
        // and a 24 px spacing, that gives (1080 - 216) / 8 = 108 px cells.
        int w = (screenw - spacing * 9) / 8;
        emojiAdapter = new EmojiAdapter(context, w);
        gridview.setAdapter(emojiAdapter);
        gridview.setOnItemClickListener(itemClickListener);
        emoji_del.setOnClickListener(del_click);
    }

    View.OnClickListener del_click = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // A single DEL key-down deletes as a hardware backspace would, removing the character
            // before the cursor or the selection.
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id)
        {

            String imgStr = "[" + v.getContentDescription().toString() + "]";

            // The token goes in at the selection start, and any selected text stays in place.
            int start_pos = edit.getSelectionStart();
            StringBuilder sb = new StringBuilder(edit.getText().toString());// 原始文本
            sb.insert(start_pos, imgStr);// 插入字符串
            edit.setText(SpanStringUtils.getEmotionContent(context, edit, sb.toString()));// 重新设置，不然不会有表情

            // The cursor ends just after the token. For example, start 3 and a 6-character
            // "[code]" put it at 9.
            int newcursortpos = start_pos + imgStr.length();
            edit.setSelection(newcursortpos);
        }
    };


}
