package com.privirix.qcsdk.misc;

/**
 * The game's result callback, handed to checkPrivacy/initSdk. request is the request code (1 init,
 * 2 login, 3 logout, 4 pay, 10 real name, 11 bind, 22 unread customer-service messages, 25 privacy
 * check, 27 manual ID-card certification), result the outcome (0 success), paramString a JSON text.
 */
public interface QCSDKCallback {
    void callback(int request, int result, String paramString);
}
