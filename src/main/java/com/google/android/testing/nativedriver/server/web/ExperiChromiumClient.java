/*
 * Runs JavaScript in a Chromium-based View that is not a WebView, reaching its internal evaluator
 * by reflection and receiving the reply through a dynamic proxy callback. runJavascript closes a
 * shared ConditionVariable and posts runJS to the current activity's UI thread. runJS tries the
 * ContentViewCore callback API and, on any failure, runKBCJS retries through the mWebContents
 * field. The proxy's handler stores the cleaned reply and opens the condition, while getResult,
 * called on another thread, blocks on it up to the static timeout and reads the reply from the
 * handler installed last.
 */
package com.google.android.testing.nativedriver.server.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.View;

import com.experitest.cordova.WebViewController;
import com.google.android.testing.nativedriver.server.ElementContext;
import com.google.android.testing.nativedriver.server.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressLint("SetJavaScriptEnabled")
public class ExperiChromiumClient implements WebViewController {

    private final View chromiumView;
    /**
     * Last measured view height; only the constructor's readiness wait uses it.
     */
    private int height = -1;
    private final ConditionVariable eventHandled = new ConditionVariable();
    /**
     * Wait limit in milliseconds for getResult, shared by every instance and changed only through
     * setTimeOut.
     */
    private static int timeOut = 30000;
    private final Result result = new Result();
    /**
     * Each runJS or runKBCJS call replaces it, and Result.get reads whichever handler this
     * controller set last.
     */
    public CallBackInvocationHandler handler;

    /**
     * Returns null both before any handler exists and before the current handler has received a
     * reply; getResult treats either case as a timeout.
     */
    class Result {
        private String message;

        public String get() {
            if(handler == null){
                Log.w("Experitest", "handler == null");
                return null;
            }
            return handler.getResult();
        }
    }

    /**
     * Polls the view's height, calling SleepingBeauty.sleep(100) between checks, until the height
     * is positive or more than timeout milliseconds have passed. Construction finishes either way,
     * so a view that never lays out still produces a client; for example, with a timeout of 5000
     * and a height that stays 0, the loop ends after just over 5000 ms.
     */
    ExperiChromiumClient(View view, int timeout) {
        Log.i("Experitest", "ExperiChromiumClient constructor");
        this.chromiumView = view;
        long start = System.currentTimeMillis();
        boolean first = true;
        while (true) {
            try {
                height = view.getHeight();
            } catch (Exception e) {
                Log.w("Experitest", "ChromeClient getContentHeight exception", e);
            }
            
            if(height > 0) {
                break;
            }
            
            if (System.currentTimeMillis() - start > timeout) {
                Log.w("Experitest", "WebView is not ready will end on timeout");
                break;
            }
            
            if (first) {
                Log.w("Experitest", "WebView is not ready will wait");
                first = false;
            }
            
            SleepingBeauty.sleep(100);
        }

        Log.i("Experitest", "Current thread: " + Thread.currentThread().getName());
        Log.i("Experitest", "set ExperiChromiumClient");
    }

    /**
     * Handler behind the JavaScriptCallback proxy. It keeps one reply and opens the owning
     * client's eventHandled when a reply is delivered.
     */
    class CallBackInvocationHandler implements InvocationHandler {
        private String result = null;
        private Class wrapped;

        public CallBackInvocationHandler(Class wrapped) {
            Log.i("Experitest", "CallBackInvocationHandler");
            this.wrapped = wrapped;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            Log.d("Experitest", "CallBackInvocationHandler setResult : " + result);

            // Strips a quoted see: marker, so the literal text "see:abc" including its quotes
            // becomes abc. It then trims, drops one pair of enclosing quotes and unescapes JSON
            // sequences. A null reply leaves the stored result unchanged.
            if (result != null && result.startsWith("\"see:") && result.endsWith("\"")) {
                result = result.substring(5, result.length() - 1);
            }

            if (result != null) {
                result = result.trim();
                if (result.startsWith("\"") && result.endsWith("\"") && result.length() >= 2) {
                    result = result.substring(1, result.length() - 1);
                }
                this.result = StringEscapeUtils.unescapeJson(result);
            }
            
            Log.i("Experitest", " the final result is " + result);
            // Opens even when the reply was null, so getResult returns at once and then reports a
            // timeout if no reply is stored.
            eventHandled.open();
        }

        /**
         * Answers equals, hashCode and toString by proxy identity and treats
         * handleJavaScriptResult as delivery of the script's value; any other method call throws
         * IllegalStateException.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            Log.i("Experitest", "CallBackInvocationHandler invoke name : " + methodName);

            if ("equals".equals(methodName)) {
                return (proxy == args[0]);
            } else if ("hashCode".equals(methodName)) {
                return System.identityHashCode(proxy);
            } else if ("toString".equals(methodName)) {
                return proxy.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(proxy))
                        + ", with InvocationHandler " + this;
            } else if ("handleJavaScriptResult".equals(methodName)) {
                try {
                    // If args[0] is null, toString throws and the throwable is only logged, so
                    // setResult never opens the condition and getResult waits out its full
                    // timeout.
                    setResult(args[0].toString());
                } catch (Throwable t) {
                    Log.i("Experitest", "setResult exception ", t);
                }

                return getResult();
            }

            throw new IllegalStateException(String.valueOf(method));
        }
    }

    @Override
    public void setResult(String result) {
        Log.i("Experitest", "this.result.setResult(result);");

    }

    @Override
    public void runJavascript(String js) {
        Log.w("Experitest", "ExperiChromiumClient Javascript: js");
        
        // Below SDK 19, neutralize the script's osVersion < 4.4 check.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            js = js.replaceAll("osVersion < 4.4", "osVersion < 0");
        }
        
        final String sJS = js;
        // getResult waits for this script's reply, not for an earlier one
        eventHandled.close();
        // Evaluation runs on the UI thread, so runJavascript returns before the script has run and
        // getResult does the waiting.
        Activity activity = ElementContext.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                runJS(sJS);
            }
        });
    }

    /**
     * Finds the view's mContentViewCore field and the first declared method of that field's type
     * named evaluateJavaScript, then invokes it with the script and a proxy implementing
     * ContentViewCore$JavaScriptCallback. Any throwable along the way, including a missing class
     * or method, passes the script and whatever field was found to runKBCJS.
     */
    private void runJS(String js) {
        Field field = null;
        try {
            if (chromiumView == null) {
                Log.w("Experitest", "chromiumView parameter  == null");
                throw new InternalError("chromium element is null");
            }
            Log.i("Experitest", "chromium element " + chromiumView.getClass().getSuperclass().toString());
            field = ReflectionUtil.getField(chromiumView.getClass(), "mContentViewCore");
            if (field == null) {
                Log.i("Experitest", "contentViewCore == null");
            }
            ReflectionUtil.makeAccessible(field);

            Class<?> callBackClass = Class.forName("org.chromium.content.browser.ContentViewCore$JavaScriptCallback");
            if (callBackClass != null) {
                Log.i("Experitest", "Class " +  callBackClass + " found successfully!");
                Method callMethod = null;

                // The match is by name only, so the first method with that name that
                // getDeclaredMethods returns is used; it is called with the script string and the
                // proxy.
                for (Method method : field.getType().getDeclaredMethods()) {
                    if (method.getName().equals("evaluateJavaScript")) {
                        callMethod = method;
                        break;
                    }
                }

                if (callMethod == null) {
                    throw new Exception("No evaluateJavaScriptMethod");
                }
                
                // A fresh handler replaces the previous one before the call, so getResult reads
                // only the reply delivered to this call's proxy.
                handler = new CallBackInvocationHandler(callBackClass.getClass());

                if (handler == null) {
                    Log.w("Experitest", "handler == null");
                }
                
                Object proxy = java.lang.reflect.Proxy.newProxyInstance(callBackClass.getClassLoader(), new Class[] { callBackClass }, handler);

                if (proxy == null) {
                    Log.w("Experitest", "proxy == null");
                }

                
                try {
                    // Evaluates on the object held in mContentViewCore; any exception is logged
                    // and rethrown so the outer catch falls back to runKBCJS.
                    callMethod.invoke(field.get(chromiumView), js, proxy);
                } catch (Exception e) {
                    Log.e("Experitest", "invoke evaluateJavaScript exception", e);
                    throw e;
                }
            } else {
                throw new Exception("No callbackInterface");
            }            
        } catch (Throwable t) {
            Log.d("Experitest", " failed to runJS ", t);
            runKBCJS(js, field);
        }
    }

    /**
     * Looks up the content_public JavaScriptCallback interface and the mWebContents field declared
     * in the type of the field runJS found. It then calls the first method on mWebContents' type
     * whose name contains evaluateJavaScript. If runJS found no field, the lookup throws and is
     * only logged, so no reply arrives and getResult waits out its timeout.
     */
    private void runKBCJS(String js, Field field) {
        try {
            Log.i("Experitest", "try kbc chromium version");

            Class<?> callBackClass = Class.forName("org.chromium.content_public.browser.JavaScriptCallback");
            Log.i("Experitest", "Class " + callBackClass + " found successfully!");

            if (callBackClass == null) {
                throw new Exception("callbackInterface == null");
            }

            Field webContentViewField = ReflectionUtil.getField(field.getType(),"mWebContents");
            ReflectionUtil.makeAccessible(webContentViewField);
            
            Method evaluateJavaScriptMethod = null;
            
            for (Method method : webContentViewField.getType().getDeclaredMethods()) {
                // Uses contains rather than equals, so the first declared method whose name
                // includes evaluateJavaScript is used.
                if (method.getName().contains("evaluateJavaScript")) { 
                    evaluateJavaScriptMethod = method;
                    Log.i("Experitest", "webContentViewField class break " + method.getName());
                    break;
                }
            }
            
            handler = new CallBackInvocationHandler(callBackClass.getClass());

            if (handler == null) {
                Log.w("Experitest", "handler == null");
            }
            Object proxy = java.lang.reflect.Proxy.newProxyInstance(callBackClass.getClassLoader(), new Class[]{callBackClass}, handler);
            if (proxy == null) {
                Log.w("Experitest", "proxy == null");
            }
            try {
                // Reads mContentViewCore from the view, then mWebContents from that object, and
                // evaluates on the latter; an invocation failure is logged and the method returns
                // with no reply.
                evaluateJavaScriptMethod.invoke(webContentViewField.get(field.get(chromiumView)), js, proxy);
            } catch (Exception e) {
                Log.e("Experitest", "invoke evaluateJavaScript exception", e);
                return;
            }
        } catch (Throwable e) {
            Log.e("Experitest", " chromium runJS exception ", e);
        }
    }

    /**
     * Static, so the new limit applies to the next getResult of every instance.
     */
    public static void setTimeOut(int timeOut) {
        ExperiChromiumClient.timeOut = timeOut;
    }

    @Override
    public String getResult() {
        Log.w("Experitest", "chromium Wait for result");
        long start = System.currentTimeMillis();
        try {
            Log.i("Experitest", "wait " + timeOut + "ms for result");

            // block returns when the handler opens the condition or after timeOut ms, whichever
            // comes first; the stored reply, not block's return value, decides the outcome.
            eventHandled.block(timeOut);
        } catch (Exception e) {
            Log.w("Experitest", "eventHandled exception" + e.getMessage());
        }
        // A missing handler and a missing reply both count as a timeout; with the default 30000, a
        // script that never calls back returns TIME_OUT after about 30 seconds.
        if (result == null || result.get() == null) {
            Log.w("Experitest", "Timed out on" + (System.currentTimeMillis() - start));
            return com.google.android.testing.nativedriver.server.Result.TIME_OUT;
        }

        Log.w("Experitest", "get result - " + result.get());

        return result.get();
    }
}
