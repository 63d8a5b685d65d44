/*
 * Callback pair for Retrofit calls: success carries the parsed object, failure carries the
 * RetrofitError.
 */
package com.jalrolia.interfaces;

import retrofit.RetrofitError;

public interface RetrofitCallBack<T> {

    public void success(T object);

    public void failure(RetrofitError error);

}
