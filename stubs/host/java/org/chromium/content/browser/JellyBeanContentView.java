// Stand-in for Chromium's content view, a renderer that is not served: a plain view that holds
// its ContentViewCore, which runs scripts with the stand-in screen's engine.
package org.chromium.content.browser;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The content view of the older Chromium layout: its scripts run through {@code mContentViewCore}.
 */
public class JellyBeanContentView extends FrameLayout {

  private final ContentViewCore mContentViewCore = new ContentViewCore();

  public JellyBeanContentView(Context context) {
    super(context);
  }
}
