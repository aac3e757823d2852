/*
 * Holds three public string constants, each valued as its name without the leading k, plus an
 * instance log tag.
 */
package com.dalrivio.callcontrolforbroadworks;

public class HostedVoice {
    // Hosted voice identities
    public static final String kPrivateIdentity = "PrivateIdentity";
    public static final String kBusinessIdentity = "BusinessIdentity";
    public static final String kForward = "Forward";
    String TAG = "ccbw.HostedVoice";
}
