package com.obdaro.mlndata.weather.service;

/**
 * The weather service the app's weather screens read from.
 */
public interface WeatherService {

    enum Units {
        METRIC,
        IMPERIAL
    }
}
