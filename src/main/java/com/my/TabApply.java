/*
 * A Tab whose XML constructor builds the tab_msg strip with tab_item items. The context-only
 * constructor builds nothing.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvinor.qingsu.R;

public class TabApply extends Tab {
    public TabApply(Context context) {
        super(context);
    }

    public TabApply(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.tab_msg, R.layout.tab_item);
    }
}
