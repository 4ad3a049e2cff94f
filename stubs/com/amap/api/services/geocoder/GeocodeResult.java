package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search module's forward-geocode result; the app makes no forward query.
 */
public class GeocodeResult {
}
