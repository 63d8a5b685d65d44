/*
 * Builds and caches two Retrofit RestAdapters, one aimed at the external server address and one at
 * the internal address read from the stored ChaveAcesso, and hands out WebService proxies from
 * them. Each adapter is created on first use and then kept in a static field, so the endpoint is
 * read only once per process and later changes to the stored addresses are not seen.
 */
package com.jalrolia.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrolia.controllers.ChaveAcessoController;
import com.jalrolia.interfaces.WebService;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class RetrofitFactory {

    private static RestAdapter restAdapterExterno;
    private static RestAdapter restAdapterInterno;

    private static RestAdapter getRetrofitExterno() {
        if (null == restAdapterExterno) {
            ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
            // Gson here reads and writes only fields marked with @Expose, so model fields without
            // that annotation are skipped in both directions.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            restAdapterExterno = new RestAdapter.Builder()
                    .setEndpoint(chaveAcessoController.getChaveAcesso().getIpServerExternal())
                    .setConverter(new GsonConverter(gson))
                    .build();
        }
        return restAdapterExterno;
    }

    private static RestAdapter getRetrofitInterno() {
        if (null == restAdapterInterno) {
            ChaveAcessoController chaveAcessoController = new ChaveAcessoController();
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            restAdapterInterno = new RestAdapter.Builder()
                    .setEndpoint(chaveAcessoController.getChaveAcesso().getIpServerInternal())
                    .setConverter(new GsonConverter(gson))
                    .build();
        }
        return restAdapterInterno;
    }

    /**
     * Each call creates a new proxy, but every proxy shares the one cached adapter.
     */
    public static WebService getWebServiceExterno() {
        return getRetrofitExterno().create(WebService.class);
    }

    public static WebService getWebServiceInterno() {
        return getRetrofitInterno().create(WebService.class);
    }

}
