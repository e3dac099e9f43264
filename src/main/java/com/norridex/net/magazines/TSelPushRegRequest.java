/*
 * Push registration that posts to this fixed endpoint with the shared form.
 */
package com.norridex.net.magazines;

public class TSelPushRegRequest extends PushRegistrationRequest {

    public TSelPushRegRequest(String userId, String regId) {
        super("http://api.store.example/tsel/moppm.php", userId, regId);
    }
}
