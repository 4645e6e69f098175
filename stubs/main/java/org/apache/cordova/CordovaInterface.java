// Stand-in for Apache Cordova's CordovaInterface (Cordova is not served): only the type the
// project names.
package org.apache.cordova;

/**
 * What a Cordova web view knows of the activity that holds it.
 */
public interface CordovaInterface {
}
