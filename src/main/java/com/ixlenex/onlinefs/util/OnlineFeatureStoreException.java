/*
 * Checked exception holding a message and, optionally, the cause it wraps.
 */
package com.ixlenex.onlinefs.util;

public class OnlineFeatureStoreException extends Exception{

  public OnlineFeatureStoreException(String msg) {
    super(msg);
  }

  public OnlineFeatureStoreException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
