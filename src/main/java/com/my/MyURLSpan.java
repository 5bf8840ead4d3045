package com.my;

import android.text.style.URLSpan;

/**
 * Link span of readHTML and SpanStringUtils. URLSpan's click already opens the url with
 * ACTION_VIEW, which takes yunqingsu:// links to RedirectActivity.
 */
public class MyURLSpan extends URLSpan {
    public MyURLSpan(String url) {
        super(url);
    }
}
