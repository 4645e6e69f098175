/*
 * Finds on-screen Android views for a locator string and returns them as an array. Locators
 * starting with "class=" are answered by a depth-first walk over the top-level views from
 * RootSearchScope. Every other locator is rewritten into an XPath, then evaluated against a
 * freshly built XML dump of the view tree in which each element carries its View as user data. The
 * dump is rebuilt on every search, so results reflect the hierarchy at call time.
 */
package com.google.android.testing.nativedriver.server;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class which find's view hierarchy nodes by various types of locators.
 * Will be utilized as a generic interface to find a list of views by a
 * given locator.
 *
 */
public class ViewFinder {

  /**
   * Find view by recursion
   * @param ret a list holding the found views
   * @param elementLocator the class locator, in the form "class=..."
   */
  private static void findViewsByClass(ArrayList<View> ret, String elementLocator){
    View[] views = RootSearchScope.getTopLevelViews();
    // The remainder must be a fully qualified name that Class.forName can load, e.g.
    // "class=android.widget.Button" gives "android.widget.Button".
    String className = elementLocator.substring("class=".length());
    Class<?> clazz;
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException ex){
      // An unknown class is logged and leaves ret untouched, so callers get an empty result
      // instead of an exception.
      Log.e("Experitest", "Can not identify class: " + className);
      return;
    }
    for (View view: views){
      findByClass(ret, view, clazz);
    }
  }

  /**
   * Pre-order traversal: a matching parent is added before its descendants. isAssignableFrom also
   * matches subclasses, so searching for TextView also collects Buttons.
   */
  private static void findByClass(ArrayList<View> all, View view, Class<?> clazz){
    if (clazz.isAssignableFrom(view.getClass())){
        all.add(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      for (int i=0; i<vg.getChildCount(); ++i){
        findByClass(all, vg.getChildAt(i), clazz);
      }
    }
  }

  public static View[] findViews(String elementLocator) throws Exception {
    Log.i("Experitest", "findViews elementLocator: " + elementLocator);
    
    // A null locator becomes a class search for android.view.View, which matches every view.
    if (elementLocator == null) {
      elementLocator = "class=android.view.View";
    }
    if (elementLocator.startsWith("class=")) {
      // Recursive depth first search by class
      ArrayList<View> result = new ArrayList<View>();
      // Tries three web view classes in turn and stops at the first that yields any views; a class
      // that fails to load just leaves the list empty, so the next one is still tried.
      if (elementLocator.equals("class=WebViewType")) {
        findViewsByClass(result, "class=android.webkit.WebView");
        if (result.isEmpty()) {
          findViewsByClass(result, "class=org.chromium.content.browser.JellyBeanContentView");
          if (result.isEmpty()) {
            findViewsByClass(result, "class=org.xwalk.core.internal.XWalkContentView");
          }
        }
      } else {
        findViewsByClass(result, elementLocator);
      }
      return result.toArray(new View[0]);
    }

    // valueToXPath keeps an "xpath=" prefix, which is stripped here case-insensitively before
    // evaluation.
    String xpath = valueToXPath(elementLocator);
    if (xpath.toLowerCase().startsWith("xpath=")) {
      xpath = xpath.substring("xpath=".length());
    }
    Log.i("Experitest", "Xpath search: " + xpath);
    NodeList nodes = processXPath(dumpSearch(), xpath);
    ArrayList<View> result = new ArrayList<View>();
    for (int i = 0; i < nodes.getLength(); i++){
      // Each matched element is cast back to Element and its "experitest" user data is cast to
      // View; nodes that are not elements would fail the cast.
      result.add((View) ((Element) nodes.item(i)).getUserData("experitest"));
    }
    Log.i("Experitest", "found " + result.size() + " elements");
    return result.toArray(new View[0]);
  }

  /**
   * Process a given xpath against a document and return a list of nodes matching the xpath.
   *
   * @param doc     The document to process
   * @param xpath   The xpath query
   * @return        A list of matching elements
   * @throws RuntimeException
   *                If query compilation fails.
   */
  private static NodeList processXPath(Document doc, String xpath) {
    XPath xpathEngine = XPathFactory.newInstance().newXPath();
    // QName(namespaceURI, localPart): the URI here is "cmd", and the prefix "cmd" is bound to it,
    // so queries can call cmd:matches(@text, 'Log.*').
    final QName matchesFunc = new QName("cmd", "matches");
    xpathEngine.setNamespaceContext(new SimpleNamespaceResolver("cmd", matchesFunc.getNamespaceURI()));
    xpathEngine.setXPathFunctionResolver(new XPathFunctionResolver() {
      public XPathFunction resolveFunction(QName functionName, int arity) {
        // Returning null tells the XPath engine that the function is unknown; only two-argument
        // cmd:matches is provided.
        if (functionName == null || !functionName.equals(matchesFunc) || arity != 2
                ) {
          return null;
        }
        return new XPathFunction() {
          public Object evaluate(List args) throws XPathFunctionException {
            // The first argument arrives as a node set. Only its first node's text is tested, and
            // the regex must match the whole string. An empty set, or a non-node-set value, yields
            // false.
            Object text = args.get(0);
            if (text instanceof NodeList) {
              NodeList nodes = (NodeList) text;
              if (nodes.getLength() == 0) {
                return false;
              }
              String txt = nodes.item(0).getTextContent();
              Pattern pattern = Pattern.compile(args.get(1).toString());
              return pattern.matcher(txt).matches();
            }
            return false;
          }
        };
      }
    });
    XPathExpression expr;
    try {
      expr = xpathEngine.compile(xpath);
      return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      Log.e("Experitest", "Exception while compiling xpath '" + xpath + "'", e);
      throw new RuntimeException("Exception while compiling xpath '" + xpath + "'", e);
    }
  }

  /**
   * Builds a <nodes> root with one <node> child per top-level view, filled by
   * ElementViewUtils.dumpViewToElement.
   */
  public static Document dumpSearch() throws Exception {
    final View[] topLevelViews = RootSearchScope.getTopLevelViews();
    final List<View> searchRoots = new ArrayList<>();
    for (View topLevelView : topLevelViews) {
      searchRoots.add(topLevelView);
    }
    Log.e("Experitest", "Found top level views: " + topLevelViews.length);
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    Document doc = documentBuilder.newDocument();
    Element rootElement = doc.createElement("nodes");
    doc.appendChild(rootElement);

    for (int i=0; i<searchRoots.size(); ++i) {
      Element e = doc.createElement("node");
      try {
        ElementViewUtils.dumpViewToElement(searchRoots.get(i), e, doc);
      } catch (Exception ex){
        Log.e("Experitest", "dump failed", ex);
      }
      rootElement.appendChild(e);
    }
    return doc;
  }

  private static String valueToXPath(String elementLocator) {
    if (elementLocator == null || elementLocator.equals("")) {
      return "xpath=//*";
    } else if (elementLocator.toLowerCase().startsWith("xpath=")) {
      return elementLocator.replace("@class=", "@clazz=");
    } else {
      int index = elementLocator.indexOf('=');
      if (index == -1) {
        return "xpath=//*[@text=" + generateConcatForXPath(elementLocator) + " and @displayed='true']";
      } else {
        String key = elementLocator.substring(0, index);
        String value = elementLocator.substring(index + 1);
        if (key.equals("class")) {
          key = "clazz";
        }
        if ("partial_text".equals(key)){
          return "xpath=//*[contains(@text, " + generateConcatForXPath(value) + ") and @displayed='true']";
        }
        return "xpath=//*[@" + key + "=" + generateConcatForXPath(value) + " and @displayed='true']";
      }
    }
  }

    /**
   * Gen a XPath concat() function to create an XPath expression that matches
   * the text of an html element containing both single and double quotes.
   */
  public static String generateConcatForXPath(String text) {

    // Splits the text at each quote and quotes each piece with the other kind of quote. For
    // example, "it's" becomes concat('it', "'", 's').
    String concat = "";

    char[] quotes = {'\'', '\"'};

    int index = indexOfAny(text, quotes);

    // Text without quotes is simply wrapped in single quotes.
    if(index == -1) return "'" + text + "'";

    concat += "concat(";

    while(index != -1) {

      String nonMatchingPart = text.substring(0, index);

      concat += "'" + nonMatchingPart + "', ";

      if(text.substring(index, index+1).equals("'")) {
        concat += "\"'\", ";
      } else {
        concat += "'\"', ";
      }

      text = text.substring(index+1, text.length());

      index = indexOfAny(text, quotes);
    }

    concat += "'" + text + "')";

    return concat;

  }

  /**
   * Returns the first single quote if there is one, otherwise the first double quote. This is not
   * always the earliest quote, but it guarantees that the piece before the split never contains a
   * single quote.
   */
  private static int indexOfAny(String text, char[] quotes) {

    for(int i = 0; i < quotes.length; i++){
      int index = text.indexOf(quotes[i]);
      if(index != -1)
        return index;
    }

    return -1;
  }

}
