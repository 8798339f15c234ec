package org.crosswalk.engine;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Crosswalk's web view (Crosswalk is not served). It only keeps the user agent
 * that EnginePlugin sets; the app always runs on the system web view.
 */
public class XWalkCordovaView extends View {

    private String userAgent;

    public XWalkCordovaView(Context context) {
        super(context);
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }
}
