/*
 * Turns text commands from a remote client into actions on live Android views and returns string
 * results. processCommand is the entry point. It picks a handler by command prefix, and those
 * handlers dump view trees to JSON or DOM, find views by class and location or by text, scroll and
 * select list items, run JavaScript in a web view or in an embedded Rhino engine, fake GPS fixes,
 * wait for web pages, or call any public view method through reflection. Dump coordinates are
 * multiplied by a shared display scaling factor that the density check recomputes. Busy checks
 * read the view's private flags through a field that is looked up once and cached in static state.
 * callWithReflection blocks until its posted UI-thread call finishes, while the list and selection
 * commands post their work and return at once.
 */
package com.google.android.testing.nativedriver.server;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.experitest.cordova.WebViewController;
import com.google.common.base.Function;
import com.google.android.testing.nativedriver.server.event.MotionEvents;
import com.google.android.testing.nativedriver.server.executor.ExecutionPlan;
import com.google.android.testing.nativedriver.server.executor.Executor;
import com.google.android.testing.nativedriver.server.web.WebClientProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.Point;
import org.openqa.selenium.interactions.internal.Coordinates;
import org.openqa.selenium.support.ui.TimeoutException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class ElementViewUtils {

	/**
	 * Ratio of the real display density to the density the app's resources report. It is set by
	 * shouldFixViewDimensions when the two differ and read by getDisplayScalingFactor, and it
	 * stays 1 until a mismatch is seen.
	 */
	static float displayScalingFactor = 1;
	/**
	 * Controller from the most recent javascript.run command, kept in shared static state.
	 */
	static WebViewController webViewController;
	/**
	 * Reflective handle to View's mPrivateFlags, looked up on the first isViewBusy call and reused
	 * by every later call.
	 */
	private static Field privateFlagsField = null;
	/**
	 * Set once the mPrivateFlags lookup fails, so isViewBusy stops retrying and reports every view
	 * as not busy.
	 */
	private static boolean fieldNotFound = false;
	/**
	 * Masks tested against mPrivateFlags in isViewBusy: a set dirty, invalidated or animation bit,
	 * or a clear drawn bit, marks the view busy.
	 */
	private static int PFLAG_DIRTY = 2097152;
	private static int PFLAG_DRAWN = 32;
	private static int PFLAG_INVALIDATED = Integer.MIN_VALUE;
	private static int PFLAG_ANIMATION_STARTED = 65536;
	/**
	 * Once the busy bits are clear, a set drawing-cache bit is what lets isViewBusy report the
	 * view idle.
	 */
	private static int PFLAG_DRAWING_CACHE_VALID = 32768;
	/** How long a method called by reflection may wait for the UI thread, as the web clients wait. */
	private static final long UI_CALL_TIMEOUT_SECONDS = 30;

	/**
	 * Lists every public method declared on the class and on each superclass below Object as a
	 * JSON array. Each object holds mn (the method name), cc (the declaring class), r (the return
	 * type name) and p (the parameter type names). count runs across the whole walk, so the array
	 * stays dense across classes.
	 */
	public static String dumpElementReflection(Class clazz) throws Exception {
		JSONArray resultArray = new JSONArray();
		
		int count = 0;
		Class current = clazz;
		while (current != null && current.getName().equals("java.lang.Object") == false) {
			Log.w("Experitest", "Class: " + current.getName());
			Method[] methods = current.getDeclaredMethods();
			for (int i = 0; i < methods.length; ++i) {
				Method method = methods[i];
				// Methods whose names contain $ are skipped.
				if (method.getName().indexOf("$") >= 0)
					continue;
				if ((method.getModifiers() & Modifier.PUBLIC) > 0) {
					Log.w("Experitest", "Method: " + method.getName());
					JSONObject currentJSON = new JSONObject();
					currentJSON.put("mn", method.getName());
					currentJSON.put("cc", current.getName());
					Class resultType = method.getReturnType();
					currentJSON.put("r", resultType != null ? resultType.getName() : "void");
					Class[] params = method.getParameterTypes();
					JSONArray paramsArray = new JSONArray();
					for (int j = 0; j < params.length; ++j) {
						paramsArray.put(j, params[j].getName());
					}
					currentJSON.put("p", paramsArray);
					resultArray.put(count++, currentJSON);
				}
			}
			// getGenericSuperclass returns a ParameterizedType rather than a Class when the
			// superclass has type arguments. The walk therefore ends there; a class extending a
			// generic base stops after its own methods.
			if (current.getGenericSuperclass() instanceof Class) {
				try {
					current = (Class) current.getGenericSuperclass();
				} catch (Exception e) {
					Log.e("Experitest", "Error getting generic super class", e);
					current = null;
				}

			} else {
				current = null;
			}
		}
		return resultArray.toString();
	}

	/**
	 * Adds a scroll entry for list views only, as direction, first visible position, counted
	 * children and adapter size. For example, v:5/8/40 is a vertical list showing from item 5 with
	 * 8 children over 40 items. A list without an adapter gets no entry.
	 */
	private static void dumpScroll(View element, JSONObject currentJSON) throws JSONException {
		if (element instanceof AbsListView) {
			AbsListView scrollView = (AbsListView) element;
			ListAdapter adapter = scrollView.getAdapter();
			if (adapter == null)
				return;
			int itemCount = 0;
			int firstPosition = scrollView.getFirstVisiblePosition();
			// Counts child slots from 0 through the last visible adapter position that hold a
			// view. getChildAt returns null past the child count, so the result never exceeds the
			// number of attached children.
			for (int i = 0; i <= scrollView.getLastVisiblePosition(); i++) {
				if (scrollView.getChildAt(i) != null)
					itemCount++;
			}
			int adaptorCount = adapter.getCount();
			// The direction letter follows whether a horizontal scroll bar is enabled, not how the
			// list is laid out.
			if (scrollView.isHorizontalScrollBarEnabled()) {
				currentJSON.put("scroll", "h:" + firstPosition + "/" + itemCount + "/" + adaptorCount);
			} else {
				currentJSON.put("scroll", "v:" + firstPosition + "/" + itemCount + "/" + adaptorCount);
			}
		}
	}

	/**
	 * Dumps the view and its children into the given JSON entry.
	 * 
	 * @param context
	 * @param root
	 * @param entry
	 * @param extended
	 * @throws JSONException
	 */
	public static void dumpViewToJson(ElementContext context, View root, JSONObject entry, boolean extended)
												throws JSONException {
		// A null root leaves the entry untouched, so the caller is left with an empty object.
		if (root == null){
			Log.w("Experitest", " root is null");
			return;
		}
			

		// Busy state is checked with the caller's context, so the activity and focus checks in
		// isViewBusy apply here; the DOM dump passes null and skips them.
		entry.put("busy", isViewBusy(root, context));

		// The resource entry name replaces the numeric id. getResourceEntryName throws for ids it
		// cannot resolve, and then no id key is written at all.
		if (root.getId() != View.NO_ID) {
			try {
				String resourceName = root.getResources().getResourceEntryName(root.getId());
				if (resourceName == null) {
					resourceName = String.valueOf(root.getId());
				}
				entry.put("id", resourceName);
			} catch (Exception e) {
			} // Ignore
		}

		Class<? extends View> viewClass = root.getClass();

		entry.put("clazz", viewClass.getName());
		Class currentClass = viewClass;
		// Walks up from the concrete class and records the first class AndroidClassUtils
		// recognises, which may be the view's own class. The loop stops while the superclass is
		// Object, so View itself is never tested.
		while (currentClass.getSuperclass() != Object.class) {
			if (AndroidClassUtils.isKnownClass(currentClass)) {
				entry.put("knownSuperClass", currentClass.getName());
				break;
			}
			currentClass = currentClass.getSuperclass();
		}
		if (root.getTag() != null) {
			entry.put("tag", root.getTag().toString());
		}

		int[] location = new int[2];
		root.getLocationOnScreen(location);

		// Every coordinate and size below is multiplied by this factor and truncated to int;
		// factor 1.5 turns x 101 into 151.
		float scale = getDisplayScalingFactor(root);

		entry.put("x", (int)(scale*location[0]));
		entry.put("y", (int)(scale*location[1]));
		entry.put("w", (int)(scale*root.getWidth()));
		entry.put("h", (int)(scale*root.getHeight()));
		entry.put("enabled", root.isEnabled());

		if (root.getContentDescription() != null) {
			entry.put("cd", root.getContentDescription());
		}

		// Unlike isDisplayed, this flag ignores isEnabled. It needs window focus, visibility up
		// the tree and a non-zero width and height.
		entry.put("displayed", root.hasWindowFocus() && root.isShown() && root.getWidth() > 0 && root.getHeight() > 0);
		dumpScroll(root, entry);

		if (root instanceof TextView) {
			entry.put("text", ((TextView) root).getText());
		}

		// dump textColor
		if (root instanceof TextView) {
			// Colors are written as the decimal string of the ARGB int, so opaque black gives
			// -16777216. The hint key is added only when the hint is non-empty.
			TextView textView = (TextView) root;
			entry.put("textColor", Integer.toString(textView.getCurrentTextColor()));
			CharSequence hint = textView.getHint();
			if (hint != null && !String.valueOf(hint).isEmpty()) {
				entry.put("hint", String.valueOf(hint));
			}
		}

		// dump backColor
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A background that is not a color, such as a state list, is resolved to its current
			// drawable. A color is written only when that drawable is a ColorDrawable.
			Drawable back = root.getBackground();
			if (back != null) {
				if (!(back instanceof ColorDrawable)) {
					back = back.getCurrent();
				}
				if (back != null && (back instanceof ColorDrawable)) {
					ColorDrawable backCD = (ColorDrawable) back;
					try {
						// getColor is looked up by reflection; any failure is logged and the key
						// is left out.
						Method m = backCD.getClass().getMethod("getColor");
						entry.put("backColor", String.valueOf(m.invoke(backCD)));
					} catch (Exception e) {
						Log.w("Experitest",  "couldn't get the color", e);
					}
				}
			}
		}

		///// EditText
		if (root instanceof EditText) {
			EditText edit = ((EditText) root);
			CharSequence hint = edit.getHint();
			CharSequence error = edit.getError();
			// For an EditText, hint and error are always written and replace the TextView hint
			// above. An absent value becomes the string null.
			entry.put("hint", String.valueOf(hint));
			entry.put("error", String.valueOf(error));
		}
		
		///// DatePicker
		if (root instanceof DatePicker) {
			DatePicker picker = ((DatePicker) root);
			Integer day = picker.getDayOfMonth();
			// DatePicker months are zero based, so one is added; day 5 with month index 2 and year
			// Y is written as 5.3.Y.
			Integer month = picker.getMonth()+1;
			Integer year = picker.getYear();
			entry.put("date", day.toString() + "." + month.toString() + "." + year.toString());
		}
		
		///// TimePicker
		if (root instanceof TimePicker) {
			TimePicker picker = ((TimePicker) root);
			Integer hour = picker.getCurrentHour();
			Integer minute = picker.getCurrentMinute();
			// Hour and minute are joined by a dot without padding, so hour 9 and minute 5 give
			// 9.5.
			entry.put("time", hour.toString() + "." + minute.toString());
		}

		// //// check box
		if (root instanceof Checkable) {
			Checkable check = ((Checkable) root);
			// Checked is stored as the string true or false, while enabled above is stored as a
			// JSON boolean.
			entry.put("checked", String.valueOf(check.isChecked()));
		}

		// //// focused
		if (root.isFocused()) {
			entry.put("focused", "true");
		}

		// Every ViewGroup gets a children array, even an empty one, and each child is dumped
		// recursively into its own object.
		if (root instanceof ViewGroup) {
			JSONArray children = new JSONArray();
			entry.put("children", children);
			// In extended mode a list is dumped twice. First every adapter item is built fresh by
			// getView with no recycled view and stored at indexes 0 to count-1. Then the attached
			// children overwrite the entries at their computed positions.
			if (root instanceof AbsListView && extended) {
				AbsListView list = (AbsListView) root;
				ListAdapter adapter = list.getAdapter();
				for (int i = 0; i < adapter.getCount(); i++) {
					View childView = adapter.getView(i, null, list);
					JSONObject currentEntry = new JSONObject();
					children.put(i, currentEntry);
					dumpViewToJson(context,childView, currentEntry, extended);
				}
				
			    int headerCount = 0;
			    if (list instanceof ListView)
			    	headerCount = ((ListView)list).getHeaderViewsCount();
				
				ViewGroup viewGroup = (ViewGroup) root;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					View view = viewGroup.getChildAt(i);
					JSONObject currentEntry = new JSONObject();
					// The index is child index plus first visible position minus header count.
					// With first visible 10 and one header, child 3 goes to index 12.
					children.put(i + list.getFirstVisiblePosition()-headerCount, currentEntry);
					dumpViewToJson(context, view, currentEntry, extended);
				}
			} else {
				ViewGroup viewGroup = (ViewGroup) root;
				// Outside extended list mode, children keep their plain child-index order.
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					View view = viewGroup.getChildAt(i);
					JSONObject currentEntry = new JSONObject();
					children.put(i, currentEntry);
					dumpViewToJson(context, view, currentEntry, extended);
				}
			}

		}
	}
	
	/**
	 * Dumps the view and its children into the given W3C DOM element.
	 * 
	 * @param root
	 * @param entry
	 * @param doc
	 * @throws JSONException
	 */
	public static void dumpViewToElement(View root, Element entry, Document doc) throws JSONException {
		// Mirrors dumpViewToJson as DOM attributes, using width, height and contentDescription as
		// names, with the same id, scaling and color rules. It writes no knownSuperClass, scroll,
		// date or time data.
		if (root.getId() != View.NO_ID) {
			try {
				String resourceName = root.getResources().getResourceEntryName(root.getId());
				if (resourceName == null) {
					resourceName = String.valueOf(root.getId());
				}
				entry.setAttribute("id", resourceName);
			} catch (Exception e) {
			} // Ignore
		}
		if (root.getTag() != null) {
			entry.setAttribute("tag", root.getTag().toString());
		}

		Class<? extends View> viewClass = root.getClass();
		entry.setAttribute("clazz", viewClass.getName());
		int[] location = new int[2];
		root.getLocationOnScreen(location);
		// The live View is attached to the element as user data so later DOM lookups can reach it;
		// no user-data handler is given.
		entry.setUserData("experitest", root, null);
		float scale = getDisplayScalingFactor(root);
		entry.setAttribute("x", String.valueOf((int)(scale*location[0])));
		entry.setAttribute("y", String.valueOf((int)(scale*location[1])));
		entry.setAttribute("width", String.valueOf((int)(scale*root.getWidth())));
		entry.setAttribute("height", String.valueOf((int)(scale*root.getHeight())));
		entry.setAttribute("enabled", String.valueOf(root.isEnabled()));
		if (root.getContentDescription() != null) {
			entry.setAttribute("contentDescription", String.valueOf(root.getContentDescription()));
		}
		entry.setAttribute("displayed",
				String.valueOf(root.hasWindowFocus() && root.isShown() && root.getWidth() > 0 && root.getHeight() > 0));
		// Busy is checked with a null context, so only the private-flag test applies.
		entry.setAttribute("busy",
				String.valueOf(isViewBusy(root, null)));

		if (root instanceof TextView) {
			entry.setAttribute("text", String.valueOf(((TextView) root).getText()));
		}

		// dump textColor
		if (root instanceof TextView) {
			TextView textView = (TextView) root;
			entry.setAttribute("textColor", Integer.toString(textView.getCurrentTextColor()));
			CharSequence hint = textView.getHint();
			if (hint != null && !String.valueOf(hint).isEmpty()) {
				entry.setAttribute("hint", String.valueOf(hint));
			}
		}

		// dump backColor
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Drawable back = root.getBackground();
			if (back != null) {
				if (!(back instanceof ColorDrawable)) {
					back = back.getCurrent();
				}
				if (back != null && (back instanceof ColorDrawable)) {
					ColorDrawable backCD = (ColorDrawable) back;
					try {
						Method m = backCD.getClass().getMethod("getColor");
						entry.setAttribute("backColor", String.valueOf(m.invoke(backCD)));
					} catch (Exception e) {
						Log.w("Experitest", "couldn't get the color", e);
					}
				}
			}
		}

		///// EditText
		if (root instanceof EditText) {
			EditText edit = ((EditText) root);
			CharSequence hint = edit.getHint();
			CharSequence error = edit.getError();
			entry.setAttribute("hint", String.valueOf(hint));
			entry.setAttribute("error", String.valueOf(error));
		}

		// //// check box
		if (root instanceof Checkable) {
			Checkable check = ((Checkable) root);
			entry.setAttribute("checked", String.valueOf(check.isChecked()));
		}

		// //// focused
		if (root.isFocused()) {
			entry.setAttribute("focused", "true");
		}

		if (root instanceof ViewGroup) {
			// An empty node element is appended before the children, so a group with n children
			// gets n+1 node elements.
			entry.appendChild(doc.createElement("node"));
			ViewGroup viewGroup = (ViewGroup) root;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View view = viewGroup.getChildAt(i);
				Element currentEntry = doc.createElement("node");
				entry.appendChild(currentEntry);
				dumpViewToElement(view, currentEntry, doc);
			}
		}
	}

	/**
	 * Depth-first search, root before children, for the first view whose class name equals clazz
	 * exactly and whose unscaled screen position and size match. Subclasses never match, and null
	 * means no view matched.
	 */
	public static View findViewByClassAndLocation(View root, String clazz, int x, int y, int width, int height) {
		if (root.getClass().getName().equals(clazz)) {
			int[] location = new int[2];
			root.getLocationOnScreen(location);
			if (location[0] == x && location[1] == y && width == root.getWidth() && height == root.getHeight())
				return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) root;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				View view = findViewByClassAndLocation(child, clazz, x, y, width, height);
				if (view != null)
					return view;
			}
		}
		return null;
	}

	/**
	 * Process Command received from client
	 * 
	 * @param command
	 * @param view
	 * @return
	 */
	public static String processCommand(final String command, final View view, final ElementContext context,final ResultObj resultObj) {
		Log.w("Experitest", "static processCommand method");
		// Commands are matched by prefix in this order and the first match wins. Anything without
		// a known prefix is handed whole to callWithReflection, and any exception is logged and
		// yields null.
		try {
			Log.w("Experitest", "Process: " + command);
			if (command.startsWith("set.location:")) {
				if (view != null && (view instanceof AbsListView)) {
					// The position is the text after the first colon. setSelection is posted to
					// the UI thread and OK is returned without waiting; a view that isn't a list
					// gives null.
					final int position = Integer.valueOf(command.split(":")[1]);
					final AbsListView list = (AbsListView) view;
					ElementContext.getCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							list.setSelection(position);
						}
					});
					return "OK";
				} else {
					return null;
				}
			} else if(command.startsWith("clear.cookies:")) {
				if (view != null && view instanceof WebView) {
					// Starts cookie syncing for the web view's context and then removes every
					// cookie held by the process-wide CookieManager; this command returns null in
					// every case.
					CookieSyncManager.createInstance(((WebView) view).getContext()).startSync();
					CookieManager.getInstance().removeAllCookie();
				}
				Log.w("Expeirtest", "Element is not a WebView");
				return null;
			}
	else if(command.startsWith("javascript.run:")) {
				// The script arrives hex encoded. The controller is stored in the shared
				// webViewController field, and no script result is returned.
				String js =  convertHexToString(command.substring("javascript.run:".length()));
				 
				if(WebClientProvider.isWebViewType(view)){
					webViewController = WebClientProvider.getWebViewClient(view, 30000);
					if(webViewController != null)
						webViewController.runJavascript(js);
				} else 
					Log.w("Experitest", "Element is not a WebView");
				return null;
			}
			
			
			else if (command.startsWith("web.wait:")) {
				if (view != null && view instanceof WebView) {
					// Only a WebView is waited on; see webWait for the timeout format.
					return webWait(command, view);
				} else
					return null;
			}
			else if (command.startsWith("gps:")) {
				// Expects gps:latitude,longitude in decimal degrees, such as gps:32.1,34.8. The
				// status string from fakeGPSLocation is dropped and null is returned.
				String stringLatLong = (command.substring("gps:".length()));
				String[] arrLatLong = stringLatLong.split(",");
				fakeGPSLocation(context, Double.parseDouble(arrLatLong[0]), Double.parseDouble(arrLatLong[1]));
				return null;
			}
			else if (command.startsWith("test1:")) {
				// Runs a fixed script through the Executor on a new thread and answers OK at once.
				new Thread() {
					public void run() {
						ExecutionPlan plan = new ExecutionPlan();
						plan.setMainScript("client.click(\"native\", \"text=Login\", 0, 1);");
						Executor.getInstance().execute(plan, null);
					};
				}.start();
				return "OK";
			}
			
			else if (command.startsWith("fast.text:")) {
				// fast.text:t:<hex> tests for a substring, and any other one-letter mode tests for
				// an exact match. The answer is true for the first TextView under the view that
				// matches, else false.
				boolean contains = command.startsWith("fast.text:t:");
				// skips the "fast.text:" prefix and its one-letter mode
				String text = convertHexToString(command.substring(12));
				ArrayList<TextView> views = new ArrayList<TextView> ();
				findAllTextViews(views, view, true);
				for (TextView textView : views) {
					CharSequence viewText = textView.getText();
					// An EditText with a non-empty hint is compared as hint::text, so hint Name
					// with text Bob is matched against Name::Bob.
					if (textView instanceof EditText) {
						EditText editText = (EditText) textView;
						CharSequence hint = editText.getHint();
						if (hint != null && !hint.toString().equals("")) {
							viewText = hint.toString() + "::" + editText.getText().toString();
						}
					}
					if (contains) {
						if (viewText != null && viewText.toString().indexOf(text) != -1)
							return "true";
					}
					else
						if (viewText != null && text.equals(viewText.toString()))
							return "true";
				}
				return "false";
				
			} else if (command.startsWith("get.y.offset:")) {
				return String.valueOf(getFrameOffsetY(context, view));
			}
			else if (command.startsWith("click.coordinate:")) {
				// Taps screen point x,y through the context's touch handler, with only
				// getLocationOnScreen filled in. The command then leaves the chain and returns
				// null.
				String stringXY = (command.substring("click.coordinate:".length()));
				String[] arrXY = stringXY.split(",");
				final int x=Integer.parseInt(arrXY[0]);
				final int y=Integer.parseInt(arrXY[1]);
				context.getTouch().tap(new Coordinates(){

					@Override
					public Object getAuxiliry() {
						return null;
					}

					@Override
					public Point getLocationInDOM() {
						return null;
					}

					@Override
					public Point getLocationInViewPort() {
						return null;
					}

					@Override
					public Point getLocationOnScreen() {
						return new Point(x,y);
					}
				});
			} else if (command.startsWith("sync.get.location:")) {
				// Waits until isDisplayed holds. On timeout the current location is still
				// returned, as x,y,width,height in unscaled pixels.
				AndroidWait andWait = newAndroidWait();
				try {
					andWait.until(new Function<Void, Boolean>() {
						@Override
						public Boolean apply(Void from) {
							return isDisplayed(view);
						}});
				} catch (TimeoutException e) {
					Log.w("Experitest", "Wait for display timeout");
				}
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				int width =  view.getWidth();
				int height =  view.getHeight();
			
				return location[0] + "," + location[1] +"," +width +","+height;
			}
			else if (command.startsWith("list.select:")) {
				return processListSelect(command, view);
			}
			else if (command.startsWith("list.size:")) {
				// list.size:true counts direct children, and any other suffix counts adapter
				// items; see listCount.
				return listCount(view, "true".equalsIgnoreCase(command.substring("list.size:".length())));
			}
			else if (command.startsWith("list.scroll:")) {
				// list.scroll:N brings line N of the first scroll container into view and returns
				// its screen x,y.
				return jumpToList(view, Integer.parseInt(command.substring("list.scroll:".length())));
			} else if (command.startsWith("find.in.location:")) {
				String stringXY = (command.substring("find.in.location:".length()));
				String[] arrXY = stringXY.split(",");
				int x=Integer.parseInt(arrXY[0]);
				int y=Integer.parseInt(arrXY[1]);
				View currentRoot = view;
				// Climbs to the topmost View ancestor, so the point search covers the whole window
				// and not just the given view.
				while (currentRoot.getParent() != null && currentRoot.getParent() instanceof View) {
					currentRoot = (View)currentRoot.getParent();
					System.out.println("found parent");
				}
				ArrayList<View> newList = new ArrayList<View>  ();
				// Collects every view whose bounds contain the point, then keeps the one with the
				// smallest area. Ties keep the earlier view, and the root wins only if nothing
				// smaller contains the point.
				collectElementInLocation(currentRoot, x, y, newList);
				int minArea = currentRoot.getWidth() * currentRoot.getHeight();
				View current = currentRoot;
				for (View currentNew : newList) {
					int curArea = currentNew.getWidth() * currentNew.getHeight();
					if (curArea < minArea) {
						minArea = curArea;
						current = currentNew;
					}
				}
				int[] location = new int[2];
				current.getLocationOnScreen(location);
				String resourceName = "";
				if (current.getId() != View.NO_ID) {
					try {
						resourceName = current.getResources().getResourceEntryName(current.getId());
					} catch (Exception e) {}
				}
				String text = "";
				if (current instanceof TextView) {
					text = String.valueOf(((TextView)current).getText());
				}
				String hint = "";
				if (current instanceof EditText) {
					hint = String.valueOf(((EditText)current).getHint());
				}
				// The reply is x,y,width,height, followed directly by the separator 0::0, then id,
				// hint, text and whether the view is an EditText, each separated by 0::0. A
				// missing id, or hint and text on views without them, leave empty fields.
				return location[0] + "," + location[1] +"," + current.getWidth() +"," +current.getHeight() + "0::0" + resourceName + "0::0" +hint + "0::0"+ text + "0::0" + (current instanceof EditText);
			}	
				
			 else if(command.startsWith("js.run:")) {
				 // Sends the raw script through the web view controller and returns whatever
				 // result that controller holds afterwards.
				 if(WebClientProvider.isWebViewType(view)){
					String js =  (command.substring("js.run:".length()));
					WebViewController webViewController = WebClientProvider.getWebViewClient(view, 30000);
					Log.w("Experitest", "ElementViewUtils Javascript: " + js);
					webViewController.runJavascript(js);
					return webViewController.getResult();
				 } else 
						Log.w("Expeirtest", "Element is not a WebView");
				return null;
			} else if (command.startsWith("jsExe:")) {
				String js = null;
				try {
					// Hex decoding is tried first, and the raw text is used if decoding throws,
					// for example on a non-hex digit. The script then runs in Rhino with the view
					// bound as view.
					js = convertHexToString((command.substring("jsExe:".length())));
				} catch (Exception e) {
					//Ignore and use js
					js = (command.substring("jsExe:".length()));
				}

				return executeViewJavascript(js, view);

			} else if (command.startsWith("get.location.in.windows:")) {
				// Returns the view's window-relative x,y,width,height followed by the decor view's
				// screen x,y.
				Activity activity = ElementContext.getCurrentActivity();
				final View decorView = activity.getWindow().getDecorView();
				int[] rootLocation = new int[2];
				decorView.getLocationOnScreen(rootLocation);

				int[] location = new int[2];
				view.getLocationInWindow(location);

				return location[0] + "," + location[1] + "," + view.getWidth() + "," + view.getHeight() + ","
						+ rootLocation[0] + "," + rootLocation[1];
			} else if (command.startsWith("reflect:")) {
				try {
					return dumpElementReflection(view.getClass());
				} catch (Exception e) {
					Log.e("Experitest", "reflection failed", e);
					return null;
				}
			} else if (command.startsWith("dump:")) {
				JSONArray resultArray = new JSONArray();
				String commands[] = command.split(":");
				boolean extended = false;
				// dump:extended turns on extended list dumping; any other suffix gives a plain
				// dump.
				if (commands.length >= 2 && "extended".equals(commands[1])) {
					extended = true;
				}
			    Activity currentActivity = null;
			    String activityName = null;
			    // Without a current activity or window, the reply is an empty JSON array.
			    try {
				    currentActivity = ElementContext.getCurrentActivity();
			    	if (currentActivity != null) {
			    		activityName = currentActivity.getClass().getName();
			    		if (currentActivity.getWindow() == null) {
			    			Log.e("Experitest", "activity window is null");
			    			return resultArray.toString();
			    		}
			    	} else {
			    		Log.e("Experitest", "activity null");
			    		return resultArray.toString();
			    	}
			    } catch (Exception e) {
			    	Log.e("Experitest", "get Activity exception" + e);
			    	return resultArray.toString();
			    }
	
			    
				final View[] topLevelViews = RootSearchScope.getTopLevelViews();
				// The given view's root comes first, followed by every other top-level view, so
				// entry 0 always describes the caller's window.
				View currentViewRoot = view.getRootView();
				// merge view Root to array
				ArrayList<View> roots = new ArrayList<View>();
				roots.add(currentViewRoot);
				for (View localView : topLevelViews) {
					if (localView.equals(currentViewRoot) == false) {
						roots.add(localView);
					}
				}
			   
			    // dump every root view
			    Log.e("Experitest", "Found top level views: " + topLevelViews.length);
			    long startTime = System.currentTimeMillis();
			    for (int i = 0; i < roots.size(); ++i) {
			    	JSONObject currentEntry = new JSONObject();
				    	
			    	// A root that fails is logged and kept as a partial or empty object, so one
			    	// bad window does not lose the others.
			    	try {
			    		dumpViewToJson(context, roots.get(i), currentEntry, extended);
			    	} catch (Exception e) {
			    		Log.e("Experitest", "dump failed", e);
			    	}
			    	if (i == 0 && currentActivity != null) {
				    	currentEntry.put("activity", activityName);
				    	Rect rect = new Rect();
			    		view.getWindowVisibleDisplayFrame(rect);
			    		// The keyboard counts as open when the root is more than 100 px taller
			    		// than the visible frame; root 1920 with frame 1100 gives 820, so true.
			    		boolean isKeyboardOpen = (view.getRootView().getHeight() - (rect.bottom - rect.top)) > 100;
			    		currentEntry.put("keyboardOpen",  isKeyboardOpen);
			    	}
					resultArray.put(i, currentEntry);
			    }
			    long endTime = System.currentTimeMillis();
			    Log.w("Experitest", "Dump time: " + (endTime - startTime));
				return resultArray.toString();
			} else if (command.startsWith("disablehw:")) {
				Log.w("Experitest", "Disable HW on views");
				View[] topLevelViews = RootSearchScope.getTopLevelViews();
				if (topLevelViews != null) {
					for (View currentView : topLevelViews) {
						if (currentView != null) {
							// Every public setLayerType taking two parameters is called with a
							// software layer and a null Paint on each top-level view.
							Method[] methods = currentView.getClass().getMethods();
							for (Method method : methods) {
								if (method.getName().equals("setLayerType")) {
									Class[] parameterTypes = method.getParameterTypes();
									if (parameterTypes.length == 2) {
										method.invoke(currentView, View.LAYER_TYPE_SOFTWARE, (Paint) null);
									}
								}
							}
						}
					}
				}
				return "OK";
			} else if (command.startsWith("jsrun:")) {
				String js = command.substring("jsrun:".length());
				// Same as jsExe but with the script taken raw, without hex decoding.
				return executeViewJavascript(js, view);
			} else if (command.startsWith("exit:")) {
				Log.w("Experitest", "Will force Exit");
				// The exit runs on its own thread after a 2 s delay, which lets this call return
				// OK first.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							
						}
						System.exit(0);
					}
				}.start();
				return "OK";
			} else if (command.startsWith("clicknative:")) {
				//get x,y from command
				String stringXY = (command.substring("clicknative:".length()));
				String[] arrXY = stringXY.split(",");
				// Coordinates are parsed as ints, then a down and an up at that point are sent on
				// a new thread; OK is returned without waiting for the events.
				float x=Integer.parseInt(arrXY[0]);
				float y=Integer.parseInt(arrXY[1]);
				final float[] coordinates = new float[]{x,y};
				new Thread("Send Event") {
					public void run() {
						try {
							MotionEvents.sendUp(MotionEvents.sendDown(coordinates).down, coordinates);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();	
				return "OK";
			} else if (command.startsWith("operation:")) {
				Log.i("Experitest", "command: " + command);
				// Format is operation:name,hexClass,x,y,w,h,p1,p2 and so on, with each parameter
				// hex decoded then unescaped. String.split drops trailing empty fields, so a
				// trailing comma with no parameters becomes one empty parameter.
				boolean endEmpty = command.endsWith(",");
				String commandData = command.substring("operation:".length());
				String commandFields[] = commandData.split(",");
				String operation = commandFields[0];
				String identifyClazz = convertHexToString(commandFields[1]);
				int x = Integer.parseInt(commandFields[2]);
				int y = Integer.parseInt(commandFields[3]);
				int width = Integer.parseInt(commandFields[4]);
				int height = Integer.parseInt(commandFields[5]);
				String[] params = new String[commandFields.length-6];
				for (int i = 6; i < commandFields.length; ++ i) {
					params[i-6] = convertHexToString(commandFields[i]);
					params[i-6] = Escaping.unescapeJava(params[i-6]);
				}
				if (endEmpty && params.length == 0) {
					params = new String[1];
					params[0] ="";
				}
				Log.i("Experitest", "Params size: " + params.length);
				
				// The name must be an OperationType constant, or valueOf throws and the command
				// returns null.
				View element = findViewByClassAndLocation(view, identifyClazz, x, y, width, height);
				if (element != null) {
					Operation op = new Operation(Operation.OperationType.valueOf(operation), element, context, params);
					return op.execute();
				} else {
					return "ERROR: Failed to find element of class: " + identifyClazz + " in location " + x + "," + y +"," + width +"," + height;  
				}
			} else if (command.startsWith("method:")) {
				String parameters = command.substring("method:".length());
				// The method: prefix is stripped; the rest uses the same format as an unprefixed
				// command.
				return callWithReflection(view, parameters);
			} else {
				return callWithReflection(view, command);
			}
		} catch (Exception e) {
			Log.w("Experitest", e);
		}
		return null;
	}
	
	
	/**
	 * Returns 1 unless the density check finds a mismatch, in which case that same check has just
	 * refreshed the shared factor returned here.
	 */
	public static float getDisplayScalingFactor(View root) {
		if (shouldFixViewDimensions(root)) {
			return displayScalingFactor;
		} else {
			return 1;
		}
	}

	
	public static boolean shouldFixViewDimensions(View root) {

		// Views only expose their display and real metrics from API 17, so older devices report no
		// mismatch.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
			DisplayMetrics metrics;
			try {
				metrics = ElementContext.getCurrentActivity().
						getApplicationContext().getResources().getDisplayMetrics();

				Display display = root.getDisplay();
				DisplayMetrics realMetrics = new DisplayMetrics();
				display.getRealMetrics(realMetrics);
				// Compares the density the app's resources report with the physical display's. For
				// example, 2.0 against 3.0 sets the factor to 1.5 and reports true.
				boolean same = metrics.density == realMetrics.density;

				if (same) {
					return false;
				} else {
					Log.w("Experitest", "Wrong screen resolution has been received, will correct the display metrics.. ");
					displayScalingFactor = realMetrics.density/ metrics.density;
					return true;
				}
			}catch (Exception e){
				Log.e("Experitest", "Exception caught in shouldFixViewDimensions : " + e.getMessage());
				return false;
			}
		}

		return false;
	}

	/**
	 * Calls the public view method named by the first comma field, with the remaining fields as
	 * typed arguments, and returns the result as a string. A method is used only if its name,
	 * parameter count and every parameter class match exactly. For example, setText,s:hi needs
	 * setText(String), while i:5 matches only int and integer:5 only Integer. The call runs on the
	 * UI thread, and this thread waits up to UI_CALL_TIMEOUT_SECONDS for it.
	 */
	public static String callWithReflection(final View view , String command) throws Exception {
		//convert "\," to "%%YY%%GG"
		command = command.replaceAll("\\\\,", "%%YY%%GG");
		String commands[] = command.split(",");
		//replace back "%%YY%%GG" to ","
		for (int i = 0; i < commands.length; ++i) {
			commands[i] = commands[i].replace("%%YY%%GG", ",");
		}
		String methodName = commands[0];
		Method[] methods = view.getClass().getMethods();
		ArrayList<Method> used = new ArrayList<Method>();

		Log.d("Experitest", " search method name " + methodName);
		for (Method currentMethod : methods) {
			// Overloads are filtered by name and argument count only; parameter types are compared
			// further down.
			if (currentMethod.getName().equals(methodName) && currentMethod.getParameterTypes().length == commands.length - 1) {
				used.add(currentMethod);
			}
		}

		if (used.isEmpty() == true && "getScale".equalsIgnoreCase(methodName) == true) {
			Log.w("Experitest", "No " + methodName + " in the class");
		}
		Log.w("Experitest", "Identify " + used.size() + " methods with " + (commands.length - 1));

		final ArrayList<Object> params = new ArrayList<Object>();
		ArrayList<Class> paramsClasses = new ArrayList<Class>();
		for (int i = 1; i < commands.length; ++i) {
			String currentCommand = commands[i];
			// Short lower-case prefixes give primitives and the long ones give boxed types. Fields
			// without a known prefix become Strings, and this class list must line up with
			// parameterTypes for a match.
			if (currentCommand.startsWith("i:")) {
				String value = currentCommand.substring("i:".length());
				int intValue = Integer.valueOf(value);
				params.add(intValue);
				paramsClasses.add(int.class);
			} else if (currentCommand.startsWith("integer:")) {
				String value = currentCommand.substring("integer:".length());
				int intValue = Integer.valueOf(value);
				params.add(intValue);
				paramsClasses.add(Integer.class);
			}
			else if (currentCommand.startsWith("l:")) {
				String value = currentCommand.substring("l:".length());
				long longValue = Long.valueOf(value);
				params.add(longValue);
				paramsClasses.add(long.class);
			} else if (currentCommand.startsWith("b:")) {
				String value = currentCommand.substring("b:".length());
				boolean boolValue = Boolean.valueOf(value);
				params.add(boolValue);
				paramsClasses.add(boolean.class);
			} else if (currentCommand.startsWith("boolean:")) {
				String value = currentCommand.substring("boolean:".length());
				boolean boolValue = Boolean.valueOf(value);
				params.add(boolValue);
				paramsClasses.add(Boolean.class);
			} else if (currentCommand.startsWith("d:")) {
				String value = currentCommand.substring("d:".length());
				double doubleValue = Double.valueOf(value);
				params.add(doubleValue);
				paramsClasses.add(double.class);
			} else if (currentCommand.startsWith("f:")) {
				String value = currentCommand.substring("f:".length());
				float floatValue = Float.valueOf(value);
				params.add(floatValue);
				paramsClasses.add(float.class);
			} else if (currentCommand.startsWith("s:")) {
				String value = currentCommand.substring("s:".length());
				params.add(value);
				paramsClasses.add(String.class);
			} else {
				params.add(currentCommand);
				paramsClasses.add(String.class);
			}
		}

		// The first overload whose classes all match is called and decides the outcome, so later
		// overloads are not tried even if that call fails.
		if (used.isEmpty() == false) {
			// validate parameters match
			for (final Method currentMethod : used) {
				boolean matching = true;
				Class[] parameterTypes = currentMethod.getParameterTypes();
				for (int i = 0; i < parameterTypes.length; ++i) {
					if (parameterTypes[i].equals(paramsClasses.get(i)) == false) {
						matching = false;
						break;
					}
				}
				if (matching) {
					// One-element arrays carry the result and any failure out of the runnable. The
					// latch is released in finally, even when invoke throws.
					final Object[] result = new Object[1];
					final Exception[] failure = new Exception[1];
					final CountDownLatch completed = new CountDownLatch(1);
					ElementContext.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								result[0] = currentMethod.invoke(view, params.toArray());
							} catch (IllegalAccessException | InvocationTargetException e) {
								failure[0] = e;
							} finally {
								completed.countDown();
							}

						}
					});

					// give up when the UI thread has not run the call in time
					if (!completed.await(UI_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
						throw new Exception("The UI thread did not run " + methodName + " in time");
					}
					if (failure[0] != null) {
						throw failure[0];
					}


					// For getScale a null result counts as 1.0, and the value is multiplied by the
					// display scaling factor on the UI thread; 2.0 with factor 1.5 returns 3.0.
					if ("getScale".equalsIgnoreCase(methodName) == true) {

						final float[] scale = {1.0f};
						if ( null != result[0] ){
							scale[0] = ((Float)result[0]);
						}
						final CountDownLatch scaled = new CountDownLatch(1);
						ElementContext.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								scale[0] *= getDisplayScalingFactor(view);
								scaled.countDown();
							}
						});
						if (!scaled.await(UI_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
							throw new Exception("The UI thread did not scale " + methodName + " in time");
						}
						return String.valueOf(scale[0]);
					}

					// String.valueOf turns a void method's null result into the string null.
					return String.valueOf(result[0]);
				}
			}
		} else {
			Log.w("Experitest", "Unknown method: " + command);
		}
		// Reached when no overload matched by name, count and parameter classes.
		throw new Exception("Method/parameters wasn't found");
	}

	/**
	 * Blocks the calling thread until the web view finishes a page load or the timeout passes,
	 * then answers OK or timeout. While waiting it wraps the current WebViewClient so every
	 * callback still reaches the original.
	 */
	public static String webWait(String command, final View view) {
		Log.w("Experitest", "Call WebWait");
		// The number after web.wait: is in milliseconds, as in web.wait:5000.
		int timeout = Integer.parseInt(command.substring("web.wait:".length()));
		WebView webView = (WebView) view;

		WebViewClient webViewClient = null;
		try {
			// The current client is fetched by reflection through the view's provider. Any failure
			// leaves it null, and the wrapper then falls back to its own defaults.
			Object webViewProvider = webView.getClass().getMethod("getWebViewProvider").invoke(webView);
			if (webViewProvider != null) {
				Method method = webViewProvider.getClass().getMethod("getWebViewClient");
				webViewClient = (WebViewClient) method.invoke(webViewProvider);
				Log.w("Experitest", "Extract WebViewClient");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final WebViewClient org = webViewClient;

		// Flag shared between the wrapper, which sets it, and the polling loop below, which reads
		// it.
		final LoadFinish lf = new LoadFinish();
		Log.w("Experitest", "Replace WebViewClient");
		// Each callback forwards to the original client when there is one, and only onPageFinished
		// adds behaviour by raising the flag. Without an original, SSL errors, auth requests and
		// redirect loops are cancelled and form resubmission is refused.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.w("Experitest", "Page load finished");
				lf.finish = true;
				if (org != null) {
					org.onPageFinished(view, url);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (org != null) {
					org.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				if (org != null) {
					org.onLoadResource(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (org != null) {
					org.onReceivedError(view, errorCode, description, failingUrl);
				}
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				if (org != null) {
					org.onFormResubmission(view, dontResend, resend);
				} else {
					// Default behavior is not to resend the form data.
					dontResend.sendToTarget();
				}
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				if (org != null) {
					org.doUpdateVisitedHistory(view, url, isReload);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if (org != null) {
					org.onReceivedSslError(view, handler, error);
				} else {
					handler.cancel();
				}
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
				if (org != null) {
					org.onTooManyRedirects(view, cancelMsg, continueMsg);
				} else {
					// Default behavior is to cancel the load.
					cancelMsg.sendToTarget();
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				if (org != null) {
					org.onReceivedHttpAuthRequest(view, handler, host, realm);
				} else {
					// Default behavior is to cancel the request.
					handler.cancel();
				}
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				if (org != null) {
					return org.shouldOverrideKeyEvent(view, event);
				} else {
					// Default behavior is not to override the key event.
					return false;
				}
			}

			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
				if (org != null) {
					org.onUnhandledKeyEvent(view, event);
				}
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				if (org != null) {
					org.onScaleChanged(view, oldScale, newScale);
				}
			}

		});

		try {
			long startTime = System.currentTimeMillis();
			// Polls every 500 ms, so a finished load can be noticed up to one interval late; a
			// 5000 ms timeout is checked about ten times.
			while (lf.finish == false) {
				if (System.currentTimeMillis() - startTime > timeout) {
					return "timeout";
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		} finally {
			// The finally block restores the original client on both the OK and timeout paths.
			// When no original was found, the wrapper stays installed.
			if (org != null) {
				webView.setWebViewClient(org);
				Log.w("Experitest", "Revert WebViewClient");
			}
		}
		return "OK";
	}
	/**
	 * Decodes each pair of hex digits into one char, so every char is in 0 to 255; 4142 gives AB.
	 * An odd trailing digit is ignored, and a non-hex pair throws NumberFormatException.
	 */
	public static String convertHexToString(String hex){

	if(hex.equals(""))
		return "";
	    StringBuilder sb = new StringBuilder();
	    //49204c6f7665204a617661 split into two characters 49, 20, 4c...
	    for( int i=0; i<hex.length()-1; i+=2 ){
	        //grab the hex in pairs
	        String output = hex.substring(i, (i + 2));
	        //convert hex to decimal
	        int decimal = Integer.parseInt(output, 16);
	        //convert the decimal to character
	        sb.append((char)decimal);
	    }
	    
	    return sb.toString();
	        
	    } 

	/**
	 * Mutable flag holder so the anonymous client in webWait can signal the waiting thread.
	 */
	static class LoadFinish {
		public boolean finish = false;
	}

	/**
	 * Collects TextViews, including EditTexts, depth first into views, without searching inside a
	 * TextView. For an AdapterView, onlyChildren true walks its attached children, while false
	 * walks the adapter items that are themselves Views.
	 */
	private static void findAllTextViews(ArrayList<TextView> views, View view, boolean onlyChildren) {
		if (view instanceof TextView) {
			views.add((TextView) view);
		} else if (view instanceof AdapterView) {
			if (!onlyChildren) {
				AdapterView adapterView = (AdapterView) view;
				for (int i = 0; i < adapterView.getCount(); i++) {
					Object item;
					try {
						item = adapterView.getItemAtPosition(i);
					} catch (Exception e) {
						Log.w("Experitest", "Failed to getItemAtPosition ", e);
						// A failing getItemAtPosition ends this AdapterView's search early,
						// keeping the views found so far.
						return;
					}
					if (item instanceof View) {
						findAllTextViews(views, (View) item, onlyChildren);
					}
				}
			} else {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					findAllTextViews(views, viewGroup.getChildAt(i), onlyChildren);
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				findAllTextViews(views, viewGroup.getChildAt(i), onlyChildren);
			}
		}
	}

	/**
	 * Turns the view's screen y into a y relative to the content area by subtracting the height
	 * the display has beyond the content view. Display 1920 with content 1776 and view y 300 gives
	 * 300 - 144 = 156. Returns 0 with no activity or on any error.
	 */
	public static int getFrameOffsetY(ElementContext context, View view) {
		Activity activity = ElementContext.getCurrentActivity();
		try {
			if (activity != null) {
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				final View decorView = activity.getWindow().getDecorView();
				View viewById = decorView.findViewById(android.R.id.content);
				Log.w("Experitest", "dm height: " + dm.heightPixels);
				Log.w("Experitest", "global height: " + viewById.getMeasuredHeight());
				int heightDiff = dm.heightPixels - viewById.getMeasuredHeight();
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				Log.w("Experitest", "Location y: " + location[1]);
				return location[1] - heightDiff;
			}
		} catch (Throwable t) {
		}
		return 0;
	}

	/**
	 * Creates a fresh wait for each sync.get.location command.
	 */
	protected static AndroidWait newAndroidWait() {
		return new AndroidWait();
	}

	
	
	/**
	 * Requires window focus, enabled state, visibility up the tree, and positive width and height;
	 * used as the wait condition of sync.get.location.
	 */
	public static boolean isDisplayed(View element) {
		// Generic check for elements.
		boolean isDisplayed = true;
		
		isDisplayed = isDisplayed && element.hasWindowFocus() && element.isEnabled() && element.isShown();
		isDisplayed = isDisplayed && getViewWidth(element) > 0 && getViewHeight(element) > 0;
		
		return isDisplayed;
	}
	
	protected static int getViewWidth(View element) {
		return element.getWidth();
	}
	
	protected static int getViewHeight(View element) {
		return element.getHeight();
	}
	
	private static String processListSelect(String command, View view) {
		// Matches list.select:<index>:<hex>; the hex decodes to an identifier such as text=OK,
		// id=name or partial_text=OK, which is then unescaped. Index 2 selects the third match. A
		// non-matching command or a failed search gives error:notFound.
		Pattern pattern = Pattern.compile("list.select\\:(\\d+)\\:(.*)");
		 Matcher matcher = pattern.matcher(command);
		 String text = null;
		 if (matcher.find())
		 {
			 int position = Integer.parseInt(matcher.group(1)); 
			 text = Escaping.unescapeJava(convertHexToString(matcher.group(2)));
			 Log.w("Experitest", "Unescape java: " + text);
			 String answer = listSelect(view, text, position);
			 if (answer != null) {
				 return answer;
			 }
		 }
		return "error:notFound";
	}
	
	/**
	 * Finds the itemPosition-th match, counting from 0, of text across the scroll containers under
	 * view and brings it into view. The counter runs across all containers in search order, so if
	 * the first list holds two matches, index 2 is the first match in the next container. Returns
	 * OK, an error for a null view, or null when nothing matched.
	 */
	public static String listSelect(View view, String text, int itemPosition) {
		Log.w("Experitest", "identify text in list: " + text );
		int position = 0;
		ViewElement.IdentifyMethod useIdentify = ViewElement.IdentifyMethod.text;
		
		// The prefix picks the match rule; without a prefix the whole string is compared exactly
		// as text.
		if (text.startsWith("partial_text=")) {
			 text = text.substring("partial_text=".length());
			 useIdentify = ViewElement.IdentifyMethod.partial_text;
		 } else if (text.startsWith("id=")) {
			 text = text.substring("id=".length());
			 useIdentify = ViewElement.IdentifyMethod.id;
		 }
		 else if (text.startsWith("text=")) {
			 text = text.substring("text=".length());
			 useIdentify = ViewElement.IdentifyMethod.text;
		 }
		ArrayList<View> scrollViews = new ArrayList<View>();
		
		if (view ==null)
			return "error:view is null";
		// Descendant containers are found first, and the view itself, when scrollable, is put
		// ahead of them so it is searched first.
		findAllScrollView(scrollViews, view, true);
		if (view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
				|| instanceOfRecyclerView(view.getClass())) {
			Log.i("Experitest", "Add main view");
			scrollViews.add(0, view);
		}
		if (!scrollViews.isEmpty() && !(scrollViews.get(0) instanceof AbsListView)) {
			Log.e("Experitest", "!!!!!!!!!!!!!!!!!!!UsedView is not AbsListView, will try agaiiin");
		}
		Log.w("Experitest", "Scroll view - " + view.toString() + " - count: " + scrollViews.size());
		for (View usedView : scrollViews) {
			Log.i("Experitest", "used view : " + usedView.toString());
			if (usedView instanceof AbsListView) {
				final AbsListView listView = (AbsListView) usedView;
				Log.w("Experitest", "list count: " + listView.getCount());
				ListAdapter adapter = listView.getAdapter();
				if (adapter != null) {
					// Each adapter item is built fresh by getView without a recycled view and then
					// searched. An item counts once, however many views inside it match.
					for (int i = 0; i < adapter.getCount(); i++) {
						View itemView = adapter.getView(i, null, listView);
						ArrayList<View> found = new ArrayList<View>();
						findAllElements(found, itemView, false, useIdentify, text);
						Log.w("Experitest", "found: " + found.size() + " TextViews");
						if (found.size() > 0) {
							if (position == itemPosition) {
								final int selection = i;
								// Selection is posted to the UI thread, and OK is returned without
								// waiting for it.
								ElementContext.getCurrentActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listView.setSelection(selection);
									}
								});
								return "OK";
							}
							position++;
						}
					}
				}
			} else if (usedView instanceof FrameLayout || usedView instanceof Gallery) {
				Log.w("Experitest", "Collect all TextViews");
				ArrayList<View> found = new ArrayList<View>();
				findAllElements(found, usedView, false, useIdentify, text);
				Log.w("Experitest", "Found " + found.size() + " TextViews");
				Log.w("Experitest", "Search for the TextView contain the text: " + text);
				View target = null;
				for (View current : found) {
					if (position == itemPosition) {
						target = current;
						break;
					}
					position++;
				}
				if (target != null) {
					Log.w("Experitest", "TextView is identified");
					Rect hitRect = new Rect();
					target.getHitRect(hitRect);
					Rect drawingRect = new Rect();
					target.getDrawingRect(drawingRect);
					Rect globalRect = new Rect();
					target.getGlobalVisibleRect(globalRect);
					Rect scrollRect = new Rect();
					usedView.getDrawingRect(scrollRect);
					Log.w("Experitest",
							"Scroll rec:  " + scrollRect.left + "," + scrollRect.top + "," + scrollRect.width() + "," + scrollRect.height());
					Log.w("Experitest",
							"Element rec: " + hitRect.left + "," + hitRect.top + "," + hitRect.width() + "," + hitRect.height());
					Log.w("Experitest",
							"Drawing rec: " + drawingRect.left + "," + drawingRect.top + "," + drawingRect.width() + "," + drawingRect.height());
					Log.w("Experitest",
							"Global rec: " + globalRect.left + "," + globalRect.top + "," + globalRect.width() + "," + globalRect.height());
					// Scrolls by the gap between the target's on-screen top-left and the
					// container's drawing rect; a target at global top 900 with drawing top 0
					// scrolls down 900 px.
					int dy = globalRect.top - scrollRect.top;
					int dx = globalRect.left - scrollRect.left;
					Log.w("Experitest", "dx: " + dx + ", dy: " + dy);
					usedView.scrollBy(dx, dy);
					usedView.invalidate();
					return "OK";
				}
				Log.w("Experitest", "No TextView was identify");
			} else if (usedView instanceof RecyclerView) {
				// Each item gets a new holder bound to position i, and a smooth scroll to i is
				// posted for every item examined, not only for the match. A bind failure is
				// logged, and the unbound holder is still searched.
				final RecyclerView recyclerView = (RecyclerView) usedView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
				if (adapter != null) {
					for (int i = 0; i < adapter.getItemCount(); i++) {
						ArrayList<View> found = new ArrayList<View>();
						RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView,
								adapter.getItemViewType(i));
						try {
							adapter.bindViewHolder(holder, i);
						} catch (Exception e) {
							Log.e("Experitest", " Failed to bind ViewHolder");
						}
						final int scrollTo = i;
						ElementContext.getCurrentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									layoutManager.smoothScrollToPosition(recyclerView, null, scrollTo);
								} catch (Exception e) {
									Log.e("Experitest", " Scroll to i=" + scrollTo + " Failed");
								}
							}
						});
						findAllElements(found, holder.itemView, false, useIdentify, text);
						Log.i("Experitest", "found: " + found.size() + " TextViews");
						if (found.size() > 0) {
							if (position == itemPosition) {
								// On the match only setSelected(true) is called on the list before
								// OK is returned.
								recyclerView.setSelected(true);
								return "OK";
							}
							position++;
						}
					}
				}
			}
		}
		Log.w("Experitest", "No TextView was identified");
		return null;
	}

	/**
	 * Brings line listLineIndex of the first scroll container under view into sight and returns
	 * its screen x,y, or an error string.
	 */
	private static String jumpToList(View view, final int listLineIndex) {
		ArrayList<View> scrollViews = new ArrayList<View>();
		if (view == null)
			return "error:view is null";
		findAllScrollView(scrollViews, view, true);
		// Unlike in listSelect, a RecyclerView passed as the view itself is not put first, though
		// descendant RecyclerViews are still collected.
		if (view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView) {
			Log.w("Experitest", "Add main view");
			scrollViews.add(0, view);
		}
		if (scrollViews.size() == 0)
			return "error: no scroll view found";
		View scrollView = scrollViews.get(0);
		Log.w("Experitest", "Scroll view count: " + scrollViews.size());
		View element = null;
		// For list views the selection is posted, and the returned location comes from a fresh
		// view the adapter builds for that index, not from the attached row.
		if (scrollView instanceof AbsListView) {
			final AbsListView listView = (AbsListView) scrollView;
			Log.w("Experitest", "list count: " + listView.getCount());
			ElementContext.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(listLineIndex);
				}
			});
			View itemView = listView.getAdapter().getView(listLineIndex, null, listView);
			if (itemView == null)
				return "error:cannot identify element in adaptor";
			int[] location = new int[2];
			itemView.getLocationOnScreen(location);
			return "" + location[0] + "," + location[1];
		}
		// Other AdapterViews, such as Gallery, use the item object only when it is itself a View.
		if (scrollView instanceof AdapterView) {
			AdapterView adapterView = (AdapterView) scrollView;
			Object item = null;
			try {
				item = adapterView.getItemAtPosition(listLineIndex);
			} catch (Exception e) {
				Log.w("Experitest", "Failed to getItemAtPosition ", e);
			}
			if (item instanceof View) {
				element = (View) item;
			} else {
				Log.w("Experitest", "Adaptor with now view object " + (item == null ? null : item.getClass().getName()));
			}
		} else if (scrollView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) scrollView;
			Log.w("Experitest", "Collect ViewGroup identify");
			element = viewGroup.getChildAt(listLineIndex);
		}
		if (element != null) {
			Log.w("Experitest", "TextView was identify");
			Rect hitRect = new Rect();
			element.getHitRect(hitRect);
			Rect drawingRect = new Rect();
			element.getDrawingRect(drawingRect);
			Rect globalRect = new Rect();
			element.getGlobalVisibleRect(globalRect);
			Rect scrollRect = new Rect();
			scrollView.getDrawingRect(scrollRect);
			Log.w("Experitest",
					"Scroll rec:  " + scrollRect.left + "," + scrollRect.top + "," + scrollRect.width() + "," + scrollRect.height());
			Log.w("Experitest", "Element rec: " + hitRect.left + "," + hitRect.top + "," + hitRect.width() + "," + hitRect.height());
			Log.w("Experitest",
					"Drawing rec: " + drawingRect.left + "," + drawingRect.top + "," + drawingRect.width() + "," + drawingRect.height());
			Log.w("Experitest",
					"Global rec: " + globalRect.left + "," + globalRect.top + "," + globalRect.width() + "," + globalRect.height());
			// Same scroll rule as in listSelect; the location is read after scrolling.
			int dy = globalRect.top - scrollRect.top;
			int dx = globalRect.left - scrollRect.left;
			Log.w("Experitest", "dx: " + dx + ", dy: " + dy);
			scrollView.scrollBy(dx, dy);
			scrollView.invalidate();
			int[] location = new int[2];
			element.getLocationOnScreen(location);
			return "" + location[0] + "," + location[1];
		}
		Log.w("Experitest", "No TextView was identify");
		return "error:notFound";
	}

	/**
	 * Counts entries of the first scroll container under view: its children when countChildren is
	 * set, else the AdapterView item count, else a FrameLayout's children. A RecyclerView with
	 * countChildren false reaches error:notFound.
	 */
	private static String listCount(View view, boolean countChildren) {
		ArrayList<View> scrollViews = new ArrayList<View>();
		if (view == null)
			return "error:view is null";
		findAllScrollView(scrollViews, view, true);
		if (view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView) {
			Log.w("Experitest", "Add main view");
			scrollViews.add(0, view);
		}
		if (scrollViews.size() == 0)
			return "error:new scroll views found";
		Log.w("Experitest", "Scroll view count: " + scrollViews.size());
		View scrollView = scrollViews.get(0);
		if (countChildren && scrollView instanceof ViewGroup) {
			return "" + ((ViewGroup) scrollView).getChildCount();
		}
		if (scrollView instanceof AdapterView) {
			AdapterView adapterView = (AdapterView) scrollView;
			return "" + adapterView.getCount();
		}
		if (scrollView instanceof FrameLayout) {
			return "" + ((FrameLayout) scrollView).getChildCount();
		}
		return "error:notFound";
	}

	/**
	 * Appends to found every view under view that matches. The id rule compares resource entry
	 * names; otherwise TextView text must equal text or contain it. Matching happens before
	 * recursion, so a matching container is still searched inside.
	 */
	private static void findAllElements(ArrayList<View> found, View view, boolean onlyChildren,
			ViewElement.IdentifyMethod identifyMethod, String text) {
		if (identifyMethod != ViewElement.IdentifyMethod.text && identifyMethod != ViewElement.IdentifyMethod.partial_text) {
			try {
				// getResourceEntryName throws for NO_ID or unknown ids, and the view is then
				// skipped.
				String resourceName = view.getResources().getResourceEntryName(view.getId());
				if (resourceName != null && resourceName.equals(text)) {
					found.add(view);
				}
			} catch (Exception e) {
			} // Ignore
		} else if (view instanceof TextView) {
			if (identifyMethod == ViewElement.IdentifyMethod.text) {
				if (text.equals(String.valueOf(((TextView) view).getText()))) {
					found.add(view);
				}
			} else if (String.valueOf(((TextView) view).getText()).indexOf(text) >= 0) {
				found.add(view);
			}
		}
		if (view instanceof AdapterView) {
			// With onlyChildren false, an AdapterView's View items are searched first and then its
			// attached children, skipping any child already in found. Its children are not walked
			// a second time.
			if (!onlyChildren) {
				AdapterView adapterView = (AdapterView) view;
				for (int i = 0; i < adapterView.getCount(); i++) {
					Object item;
					try {
						item = adapterView.getItemAtPosition(i);
					} catch (Exception e) {
						Log.w("Experitest", "Failed to getItemAtPosition ", e);
						// A failing item lookup stops the item scan, but the attached children are
						// still searched.
						break;
					}
					if (item != null) {
						if (item instanceof View) {
							findAllElements(found, (View) item, onlyChildren, identifyMethod, text);
						} else if (!(item instanceof String)) {
							Log.i("Experitest", "Analyzed AdapterView, not a view: " + item.getClass().getName());
						}
					}
				}
				ArrayList<View> childrenFound = new ArrayList<View>();
				for (int i = 0; i < adapterView.getChildCount(); i++) {
					findAllElements(childrenFound, adapterView.getChildAt(i), onlyChildren, identifyMethod, text);
				}
				for (View child : childrenFound) {
					if (!found.contains(child)) {
						found.add(child);
					}
				}
				return;
			}
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				findAllElements(found, viewGroup.getChildAt(i), onlyChildren, identifyMethod, text);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				findAllElements(found, viewGroup.getChildAt(i), onlyChildren, identifyMethod, text);
			}
		}
	}

	/**
	 * Collects scroll containers depth first without looking inside any container found, so nested
	 * lists are not reported. The RecyclerView test comes after the AdapterView test and before
	 * the plain ViewGroup walk.
	 */
	private static void findAllScrollView(ArrayList<View> scrollViews, View view, boolean onlyChildren) {
		if (view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
				|| view instanceof Gallery) {
			scrollViews.add(view);
		} else if (view instanceof AdapterView) {
			if (!onlyChildren) {
				AdapterView adapterView = (AdapterView) view;
				for (int i = 0; i < adapterView.getCount(); i++) {
					Object item = adapterView.getItemAtPosition(i);
					if (item instanceof View) {
						findAllScrollView(scrollViews, (View) item, onlyChildren);
					}
				}
			} else {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					findAllScrollView(scrollViews, viewGroup.getChildAt(i), onlyChildren);
				}
			}
		} else if (instanceOfRecyclerView(view.getClass())) {
			scrollViews.add(view);
		} else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				findAllScrollView(scrollViews, viewGroup.getChildAt(i), onlyChildren);
			}
		}
	}

	// matches by simple name so any RecyclerView implementation is recognized
	private static boolean instanceOfRecyclerView(Class clazz) {
		// Object, whose superclass is null, ends the walk untested; a class extending RecyclerView
		// matches at the second step.
		if (clazz != null && clazz.getSuperclass() != null) {
			if (clazz != null && clazz.getSimpleName().equals("RecyclerView")) {
				return true;
			}
			return instanceOfRecyclerView(clazz.getSuperclass());
		}
		return false;
	}

	/**
	 * Adds every view whose screen bounds contain x,y, descending only into children that contain
	 * the point. Each view is added after its matching descendants, so the root always ends last.
	 * Bounds include the right and bottom edges, so x 100 hits a child at left 0 with width 100.
	 */
	private static void collectElementInLocation(View view, int x, int y, ArrayList<View> found) {
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				int[] location = new int[2];
				child.getLocationOnScreen(location);
				if (x >= location[0] && y >= location[1] && x <= location[0] + child.getWidth()
						&& y <= location[1] + child.getHeight()) {
					collectElementInLocation(child, x, y, found);
				}
			}
		}
		found.add(view);
	}

	/**
	 * Evaluates js with the Rhino engine in a fresh scope holding the standard objects and the
	 * view bound as view, and returns the script's value as a string. Context.enter and
	 * Context.exit are paired through try and finally, because Rhino ties a Context to the current
	 * thread.
	 */
	static String executeViewJavascript(String js, View view) {
		Log.w("Experitest", "call executeViewJavascript");
		Context jsContext = Context.enter();
		Log.w("Experitest", "init Context");
		// Optimization level -1 makes Rhino interpret scripts instead of generating JVM classes,
		// which Android cannot load.
		jsContext.setOptimizationLevel(-1);
		Log.w("Experitest", "turn off compilation");
		try {
			ScriptableObject scope = jsContext.initStandardObjects();
			Log.w("Experitest", "create scope");
			ScriptableObject.putProperty(scope, "view", Context.javaToJS(view, scope));
			Log.w("Experitest", "add view to properties");
			// Script errors are thrown out of here as runtime exceptions and end up as null in
			// processCommand.
			return Context.toString(jsContext.evaluateString(scope, js, "doit:", 1, null));
		} finally {
			Context.exit();
		}
	}

	/**
	 * Replaces the GPS provider with a test provider that copies the real one's capabilities, then
	 * pushes one fix with the given coordinates, current times and 1 m accuracy. Devices without a
	 * GPS provider get a message instead. addTestProvider throws a SecurityException unless the
	 * app is allowed to mock locations.
	 */
	public static String fakeGPSLocation(ElementContext context, double latitude, double longitude) {
		LocationManager locationManager = (LocationManager) ElementContext.getCurrentActivity()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		if (locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
			return "GPS not supported";
		}
		LocationProvider provider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
		locationManager.addTestProvider(LocationManager.GPS_PROVIDER, provider.requiresNetwork(), provider.requiresSatellite(),
				provider.requiresCell(), provider.hasMonetaryCost(), provider.supportsAltitude(),
				provider.supportsSpeed(), provider.supportsBearing(), provider.getPowerRequirement(),
				provider.getAccuracy());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// Elapsed realtime is set along with wall-clock time, as the platform rejects mock
		// locations that lack it.
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		location.setAccuracy(1);
		locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
		return "OK";
	}

	/**
	 * Busy if the view or any View ancestor is busy; the walk stops at the first parent that isn't
	 * a View. Each step uses a null context, so only the private flags count.
	 */
	public static boolean isViewOrParentBusy(View view) {
		View current = view;
		while (current != null) {
			if (isViewBusy(current, null)) {
				return true;
			}
			ViewParent parent = current.getParent();
			if (parent == null) {
				return false;
			}
			if (!(parent instanceof View)) {
				return false;
			}
			current = (View) parent;
		}
		return false;
	}

	/**
	 * Reports whether a view is still changing. With a context on API 18 and above, a finishing,
	 * destroyed or reconfiguring activity, a hidden view or a view without window focus counts as
	 * busy. After that the view's private flags decide, and flags that cannot be read count as
	 * idle.
	 */
	public static boolean isViewBusy(View view, ElementContext context) {
		if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Activity currentActivity = ElementContext.getCurrentActivity();
			if (currentActivity.isDestroyed() || currentActivity.isFinishing()
					|| currentActivity.isChangingConfigurations()) {
				Log.e("Experitest", "element is busy - activity is destroyed");
				return true;
			}
			if (!view.isShown()) {
				Log.e("Experitest", "element is busy - view is is not Shown");
				return true;
			}
			if (!view.hasWindowFocus()) {
				Log.e("Experitest", "element is busy - view window is not in the focus");
				return true;
			}
		}
		// A failed field lookup is remembered, so it is tried only once per process.
		if (fieldNotFound) {
			return false;
		}
		// the view's private flags tell whether it is still being laid out or drawn
		if (privateFlagsField == null) {
			try {
				privateFlagsField = View.class.getDeclaredField("mPrivateFlags");
				privateFlagsField.setAccessible(true);
				Log.e("Experitest", "mPrivateFlags field was extract successfully");
			} catch (NoSuchFieldException e) {
				Log.e("Experitest", "mPrivateFlags field was not found in the view");
				// When the field is missing, View's declared field names are written to the log.
				for (Field field : View.class.getDeclaredFields()) {
					Log.i("Experitest", "field: " + field.getName());
				}
				fieldNotFound = true;
				return false;
			}
		}
		try {
			int flags = privateFlagsField.getInt(view);
			if ((flags & PFLAG_DIRTY) > 0) {
				Log.i("Experitest", "PFLAG_DIRTY");
				return true;
			}
			if ((flags & PFLAG_DRAWN) == 0) {
				Log.i("Experitest", "not PFLAG_DRAWN");
				return true;
			}
			// This mask is the sign bit, so a set bit makes the value negative and the test must
			// be != 0 rather than > 0.
			if ((flags & PFLAG_INVALIDATED) != 0) {
				Log.i("Experitest", "PFLAG_INVALIDATED");
				return true;
			}
			if ((flags & PFLAG_ANIMATION_STARTED) > 0) {
				Log.i("Experitest", "PFLAG_ANIMATION_STARTED");
				return true;
			}
			// With every busy bit clear, a valid drawing cache means idle; without it the view is
			// still treated as busy.
			if ((flags & PFLAG_DRAWING_CACHE_VALID) != 0) {
				return false;
			}
			Log.i("Experitest2", "not PFLAG_DRAWING_CACHE_VALID");
			return true;
		} catch (Exception e) {
			// Any failure reading the flags counts as idle.
			Log.i("Experitest", "isViewBusy exception ", e);
			return false;
		}
	}
}
