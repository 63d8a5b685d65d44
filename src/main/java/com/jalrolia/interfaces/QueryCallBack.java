/*
 * Callback that receives a whole list of results of type T at once.
 */
package com.jalrolia.interfaces;

import java.util.List;

public interface QueryCallBack<T> {

    public void onQueryCallBack(List<T> result);

}
