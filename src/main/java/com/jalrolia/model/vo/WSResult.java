/*
 * Wraps a web service reply as a message, a success flag and a payload of type T, filled by Gson
 * with no setters.
 */
package com.jalrolia.model.vo;

import com.google.gson.annotations.Expose;

public class WSResult<T> {

    @Expose
    private String message;

    @Expose
    private Boolean success;

    @Expose
    private T object;


    public String getMessage()
    {
        return this.message;
    }

    public Boolean getSuccess()
    {
        return this.success;
    }

    public T getObject()
    {
        return object;
    }

}
