/*
 * Small replacement for an HTTP helper library that is not served, written over OkHttp 3.
 * ResponseCallback is the StringCallback the ad and upload requests take; the body handed to
 * onResponse is the server's JSON text.
 */
package com.belribex.anycam;

public abstract class ResponseCallback extends StringCallback {
}
