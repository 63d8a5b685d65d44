/*
 * Retrofit API declaring one form-encoded POST that sends the sys and json fields and returns a
 * WSResult wrapping a list of per-item WSResult<ItemImposto> entries.
 */
package com.jalrolia.interfaces;

import com.jalrolia.model.vo.ItemImposto;
import com.jalrolia.model.vo.WSResult;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface WebService {

    /**
     * It has no Callback parameter and a plain return type, so in Retrofit 1 this call is
     * synchronous: it blocks the calling thread and reports failure by throwing RetrofitError.
     */
    @FormUrlEncoded
    @POST("/MakerTunel/rest/tunel/WS-Mobile-Calcula-Imposto-Lista")
    WSResult<List<WSResult<ItemImposto>>> calculaImposto(@Field("sys") String sys, @Field("json") String json);

}
