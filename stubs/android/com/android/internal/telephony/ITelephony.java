/*
 * Stand-in for the phone's hidden telephony interface, which the SDK does not publish. Only the
 * member that CallBlocker calls is declared; on a phone the system's own implementation is used.
 */
package com.android.internal.telephony;

/**
 * Declares only endCall, unlike the system's AIDL interface, which extends IInterface and has a
 * Stub class.
 */
public interface ITelephony {
    boolean endCall();
}
