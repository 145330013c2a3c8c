/*
 * Declares a forecast lookup by coordinates, together with a Forecast and Conditions model that
 * Gson fills from the server's JSON. Impl builds the query URL and parses the response through
 * OkUtil, so an unsuccessful response or a body that doesn't parse fails the Observable.
 */
package com.obdaro.mlndata.weather.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * The weather service the app's weather screens read from.
 */
public interface WeatherService {

    enum Units {
        METRIC,
        IMPERIAL
    }

    /**
     * The current conditions and the coming days' forecast at the coordinates, in the units.
     */
    Observable<Forecast> getForecast(double latitude, double longitude, Units units);

    /**
     * Gson fills only the Expose fields. getCurrent is null when the response has no current
     * block, while getDaily never returns null.
     */
    class Forecast {
        @Expose
        private Conditions current;
        @Expose
        private List<Conditions> daily;

        public Conditions getCurrent() {
            return current;
        }

        public List<Conditions> getDaily() {
            return daily == null ? Collections.<Conditions>emptyList() : daily;
        }
    }

    /**
     * One day's weather: its date (yyyy-MM-dd), a summary, and temperatures in the forecast's
     * units.
     */
    class Conditions {
        @Expose
        private String date;
        @Expose
        private String summary;
        /**
         * A temperature missing from the JSON stays 0 after parsing, as do high and low, so 0
         * cannot be told apart from an absent value.
         */
        @Expose
        private int temperature;
        @Expose
        private int high;
        @Expose
        private int low;

        public String getDate() {
            return date;
        }

        public String getSummary() {
            return summary;
        }

        public int getTemperature() {
            return temperature;
        }

        public int getHigh() {
            return high;
        }

        public int getLow() {
            return low;
        }
    }

    /**
     * The weather server at {@link #FORECAST_URL}: ?lat=&lng=&units=metric|imperial.
     */
    class Impl implements WeatherService {
        static final String FORECAST_URL = "http://api.example/weather/v1/forecast";

        private final OkNetwork network;

        public Impl(OkNetwork network) {
            this.network = network;
        }

        @Override
        public Observable<Forecast> getForecast(double latitude, double longitude, Units units) {
            // For example, latitude 52.52, longitude 13.4 and METRIC give FORECAST_URL +
            // "?lat=52.52&lng=13.4&units=metric". String.valueOf writes very small coordinates in
            // exponent form, such as 1.0E-5.
            final String url = HttpUrl.get(FORECAST_URL).newBuilder()
                    .addQueryParameter("lat", String.valueOf(latitude))
                    .addQueryParameter("lng", String.valueOf(longitude))
                    .addQueryParameter("units", units.name().toLowerCase(Locale.US))
                    .build().toString();
            // AS_STRING closes the response, and a non-2xx status arrives as a RuntimeException
            // wrapping an IOException that names the code.
            return network.getUrl(url).compose(OkUtil.responseAsType(Forecast.class));
        }
    }
}
