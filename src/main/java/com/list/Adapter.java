package com.list;

import android.widget.BaseAdapter;

public abstract class Adapter extends BaseAdapter {
}
