/*
 * Tab subclass whose attribute-based constructor supplies the tab_msg and tab_item_index layouts;
 * the context-only constructor passes none.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvinor.qingsu.R;

public class TabIndex extends Tab
{
	public TabIndex(Context context, AttributeSet attrs)
	{
		super(context, attrs, R.layout.tab_msg, R.layout.tab_item_index);
	}

	public TabIndex(Context context){super(context);}
}
