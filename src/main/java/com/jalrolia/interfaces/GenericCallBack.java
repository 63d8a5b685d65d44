/*
 * Single-method callback that hands one result of type T back to the caller.
 */
package com.jalrolia.interfaces;

public interface GenericCallBack<T> {
   void callBack(T result);
}
