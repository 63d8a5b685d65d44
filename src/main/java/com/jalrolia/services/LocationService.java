package com.jalrolia.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jalrolia.controllers.LocalizacaoController;
import com.jalrolia.database.DatabaseManager;
import com.jalrolia.model.Localizacao;
import com.jalrolia.model.LogDeErros;
import com.jalrolia.utils.CacheController;
import com.jalrolia.utils.DebugUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the best recent fix in CacheController and stores a Localizacao at most once every five
 * minutes.
 */
public class LocationService extends Service {

    /**
     * Minimum time between updates in milliseconds. The 100.0 passed with it is the minimum
     * distance in meters.
     */
    private static final int FREQUENCIA = 1000;

    int counter = 0;
    Intent intent;
    private Date lastSaved;

    public LocationManager locationManager;
    public CustomLocationListener listener;
    public Location previousBestLocation = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        DatabaseManager.init(getApplicationContext());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (listener != null)
            locationManager.removeUpdates(listener);
        listener = new CustomLocationListener();
        // Only providers enabled at start are registered. onProviderEnabled is empty, so a
        // provider switched on later is not picked up. Both providers feed the same listener.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, FREQUENCIA, (float) 100.0, listener);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, FREQUENCIA, (float) 100.0, listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public class CustomLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            try {
                if (isBetterLocation(loc, CacheController.getInstance().getLocation())) {
                    Toast.makeText(getApplicationContext(), "Localização Atualizada", Toast.LENGTH_LONG).show();
                    CacheController.getInstance().setLocation(loc);

                    // A zero latitude or longitude is not stored. The window is 60 * 5 * 1000 =
                    // 300000 ms. lastSaved changes only after a save, so fixes in between only
                    // update the cache.
                    if (loc.getLatitude() != 0 && loc.getLongitude() != 0
                            && (lastSaved == null || Calendar.getInstance().getTime().getTime() - lastSaved.getTime() > 60 * 5 * 1000)) {
                        Localizacao localizacao = new Localizacao();
                        localizacao.setData(Calendar.getInstance().getTime());
                        localizacao.setLatitude(loc.getLatitude());
                        localizacao.setLongitude(loc.getLongitude());
                        LocalizacaoController localizacaoController = new LocalizacaoController();
                        localizacaoController.gravaLocalizacao(localizacao);
                        lastSaved = Calendar.getInstance().getTime();
                    }
                }

            } catch (Exception e) {
                // Errors are logged and reported here, so no exception leaves the location
                // callback.
                DebugUtil.log(e);
                LogDeErros l = new LogDeErros();
                l.setDescricao("LocationService");
                l.setDetalhes(e.getMessage());
                l.enviarEmail();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("STOP_SERVICE", "DONE");
        locationManager.removeUpdates(listener);
    }

    /**
     * Runs the runnable on a new thread and returns that thread already started.
     */
    public static Thread performOnBackgroundThread(final Runnable runnable) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // One-second thresholds. A fix more than 1000 ms newer wins regardless of accuracy,
            // and one more than 1000 ms older always loses.
            boolean isSignificantlyNewer = timeDelta > 1000;
            boolean isSignificantlyOlder = timeDelta < -1000;
            boolean isNewer = timeDelta > 0;

            // If it's been more than a second since the current location, use
            // the new location
            if (isSignificantlyNewer) {
                isBetter = true;

                // If the new location is more than a second older, it is worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {

                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() -
                        currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // A newer fix from the same provider is still accepted if it is at most 200 m less
                // accurate.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness
                // and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }

        return isBetter;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
