package com.web;

import android.content.Context;

/**
 * Basic functional interface of the browser UI.
 */

public interface IBrowserUi {

    /**
     * Request for web-page opening. Set the actual web-page to present for the user.
     */
    void openUrl(String url) throws Throwable;

    /**
     * Closes web-browser.
     */
    void close();

    void goBack();

    /**
     * Update progress information for the page.
     */
    void updateProgress(int progress);

    /**
     * @param shouldShow shouldShow
     *                   Controls whether view with http error infromation should be shown or not.
     */
    void showErrorView(boolean shouldShow);

    /**
     * Set title for web-page
     */
    void setTitle(String title);


    /**
     * return browser ui activity context.
     */
    Context getContext();
}
