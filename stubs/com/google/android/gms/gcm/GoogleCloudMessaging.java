package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging (a push service): the scope that InstanceID tokens are
 * asked for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
