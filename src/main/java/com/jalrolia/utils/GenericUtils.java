/*
 * Collects shared helpers: image-loader settings, device naming, pt-BR formatting and parsing of
 * money, numbers and dates, and a check for a running service. The one-argument number and
 * currency helpers build a fresh NumberFormat per call and read the shared decimal-place count,
 * and round chains formatNumber and parseNumber to cut a value to that many places.
 */
package com.jalrolia.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GenericUtils {

    /**
     * Two threads on API level 15 and later, one on older versions.
     */
    public static final int IMAGE_LOADER_THREAD_POOL_SIZE = Build.VERSION.SDK_INT >= 15 ? 2 : 1;
    /**
     * Public and mutable: changing it changes every helper below that reads it, but not the
     * formatCurrency overload whose parameter of the same name shadows it.
     */
    public static int NUMERO_CASAS_DECIMAIS = 2;
    private static final Locale LOCALE_PT_BR = new Locale("pt", "BR");
    public static final DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheOnDisc(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();

    /**
     * Same as the default options except that images are kept only on disc, not in the memory
     * cache.
     */
    public static final DisplayImageOptions userImageLoaderConfiguration = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheOnDisc(true)
            .cacheInMemory(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();

    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // The manufacturer is left out when the model already starts with it; manufacturer acme
        // and model X1 give Acme X1, while model acme X1 gives Acme X1 too.
        return model.startsWith(manufacturer) ? capitalize(model)
                : capitalize(manufacturer) + " " + model;
    }

    /**
     * Upper-cases only the first character and returns an empty string for null or empty input.
     */
    private static String capitalize(final String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        final char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        }
        return Character.toUpperCase(first) + str.substring(1);
    }

    /**
     * Zeroes the time fields in the device's default time zone, so the result is midnight at the
     * start of that local day.
     */
    public static Date getDateWithoutTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    @NonNull
    public static Double parseCurrency(String input) throws ParseException {
        NumberFormat format = NumberFormat.getCurrencyInstance(LOCALE_PT_BR);
        format.setMinimumFractionDigits(NUMERO_CASAS_DECIMAIS);
        format.setMaximumFractionDigits(NUMERO_CASAS_DECIMAIS);
        // parse reads from the start of the text and throws ParseException when no number can be
        // read there; trailing text after a number is ignored.
        return format.parse(input).doubleValue();
    }

    @NonNull
    public static Double parseNumber(String input) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(LOCALE_PT_BR);
        format.setMinimumFractionDigits(NUMERO_CASAS_DECIMAIS);
        format.setMaximumFractionDigits(NUMERO_CASAS_DECIMAIS);
        return format.parse(input).doubleValue();
    }

    public static String formatCurrency(Double input) {
        NumberFormat format = NumberFormat.getCurrencyInstance(LOCALE_PT_BR);
        format.setMinimumFractionDigits(NUMERO_CASAS_DECIMAIS);
        format.setMaximumFractionDigits(NUMERO_CASAS_DECIMAIS);
        return format.format(input);
    }

    public static String formatCurrency(Double input, int NUMERO_CASAS_DECIMAIS) {
        NumberFormat format = NumberFormat.getCurrencyInstance(LOCALE_PT_BR);
        format.setMinimumFractionDigits(NUMERO_CASAS_DECIMAIS);
        format.setMaximumFractionDigits(NUMERO_CASAS_DECIMAIS);
        return format.format(input);
    }

    /**
     * Uses pt-BR separators with the shared number of places, so 1234.567 becomes 1.234,57.
     */
    public static String formatNumber(Double input) {
        NumberFormat format = NumberFormat.getNumberInstance(LOCALE_PT_BR);
        format.setMinimumFractionDigits(NUMERO_CASAS_DECIMAIS);
        format.setMaximumFractionDigits(NUMERO_CASAS_DECIMAIS);
        return format.format(input);
    }

    public static String formatDate(Date data) {
        // A new SimpleDateFormat per call avoids sharing one between threads, since the class
        // keeps mutable state.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", LOCALE_PT_BR);
        return sdf.format(data);
    }

    public static String formatLongDate(Date data) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", LOCALE_PT_BR);
        return sdf.format(data);
    }

    /**
     * With two places, 1.23456 is formatted as 1,23 and parsed back as 1.23; a parse failure is
     * logged and the input returned unchanged.
     */
    public static Double round(Double d) {
        try {
            return GenericUtils.parseNumber(GenericUtils.formatNumber(d));
        } catch (ParseException e) {
            DebugUtil.log(e);
        }
        return d;
    }

    public static boolean isMyServiceRunning(final Class<?> serviceClass, final Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the class name of each running service reported by ActivityManager with the
        // given class.
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
