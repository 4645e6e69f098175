/*
 * Namespace context holding a single prefix-to-URI binding for XPath evaluation.
 */
package com.google.android.testing.nativedriver.server;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Binds one prefix to one namespace URI for XPath expressions.
 */
public class SimpleNamespaceResolver implements NamespaceContext {

  private final String prefix;
  private final String uri;

  public SimpleNamespaceResolver(String prefix, String uri) {
    this.prefix = prefix;
    this.uri = uri;
  }

  @Override
  public String getNamespaceURI(String prefix) {
    // Any other prefix maps to the no-namespace URI, as NamespaceContext expects for unbound
    // prefixes.
    return this.prefix.equals(prefix) ? uri : XMLConstants.NULL_NS_URI;
  }

  @Override
  public String getPrefix(String namespaceURI) {
    // Returns null when the URI is not the bound one.
    return uri.equals(namespaceURI) ? prefix : null;
  }

  @Override
  public Iterator<String> getPrefixes(String namespaceURI) {
    // Yields the single prefix or no prefixes at all, never more than one.
    return uri.equals(namespaceURI)
        ? Collections.singletonList(prefix).iterator()
        : Collections.<String>emptyList().iterator();
  }
}
