package com.dortatec.httpdns;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: a Capacitor activity whose bridge loads pages through HttpDnsWebViewClient.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HttpDnsResolver.serviceUrl = getString(R.string.httpdns_service);
        bridge.setWebViewClient(new HttpDnsWebViewClient(bridge));
    }
}
