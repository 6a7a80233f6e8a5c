// Stand-in for the native library pay_native-lib of the payment SDK (sdk.pay.model.PayConfig): the payment gateway's address, here the billing stand-in in PayRoutes.
package com.obnovan.host.server;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sdk.pay.model.PayConfig;

@Implements(PayConfig.class)
public class ShadowPayConfig {

    @Implementation
    protected static String nativeGatewayUrl(boolean sandbox) {
        // Robolectric runs this body in place of the native method, so no native library is loaded
        // for this call and the address is always a PayRoutes constant chosen by the sandbox flag.
        return sandbox ? PayRoutes.SANDBOX : PayRoutes.GATEWAY;
    }
}
