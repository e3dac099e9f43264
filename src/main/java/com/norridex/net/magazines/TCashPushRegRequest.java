/*
 * Push registration that posts to this fixed endpoint with the shared form.
 */
package com.norridex.net.magazines;

public class TCashPushRegRequest extends PushRegistrationRequest {

    public TCashPushRegRequest(String userId, String regId) {
        super("http://www.portal.example/tcash/index.php", userId, regId);
    }

}
