/*
 * Stand-in for Google Play services' GoogleCloudMessaging constants (play-services-gcm), which no
 * registry serves.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
