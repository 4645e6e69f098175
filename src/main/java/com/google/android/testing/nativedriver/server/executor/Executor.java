package com.google.android.testing.nativedriver.server.executor;

import android.util.Log;
import android.view.View;

import com.google.android.testing.nativedriver.server.ElementContext;
import com.google.android.testing.nativedriver.server.ResultObj;
import com.google.android.testing.nativedriver.server.ViewFinder;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs an execution plan's script with Rhino; the script drives the app through {@code client}.
 */
public class Executor {

  private static final Executor INSTANCE = new Executor();

  public static Executor getInstance() {
    return INSTANCE;
  }

  /**
   * Runs the plan's main script. When a result object is given, it gets the script's value, or
   * the error that stopped it.
   */
  public void execute(ExecutionPlan plan, ResultObj resultObj) {
    Context jsContext = Context.enter();
    jsContext.setOptimizationLevel(-1);
    try {
      ScriptableObject scope = jsContext.initStandardObjects();
      ScriptableObject.putProperty(scope, "client", Context.javaToJS(new Client(), scope));
      Object value = jsContext.evaluateString(scope, plan.getMainScript(), "plan", 1, null);
      if (resultObj != null) {
        resultObj.setValue(Context.toString(value));
      }
    } catch (RuntimeException e) {
      Log.e("Experitest", "Execution plan failed", e);
      if (resultObj != null) {
        resultObj.setError(e.getMessage());
      }
    } finally {
      Context.exit();
    }
  }

  /** What a script calls as {@code client}. */
  public static class Client {

    /**
     * Taps, count times, the view found by the locator at the index among those found. Only the
     * "native" zone (the app's views) is served.
     */
    public void click(String zone, String locator, int index, int count) throws Exception {
      if (!"native".equals(zone)) {
        throw new IllegalArgumentException("Unknown zone: " + zone);
      }
      View[] views = ViewFinder.findViews(locator);
      if (index >= views.length) {
        throw new IllegalArgumentException("No element " + locator + " at index " + index);
      }
      ElementContext context = ElementContext.getInstance();
      for (int i = 0; i < count; i++) {
        context.newViewElement(views[index]).click();
      }
    }
  }
}
