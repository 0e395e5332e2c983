/*
 * Opens an ad as soon as the screen is created. It builds a request for site 1 with the server url
 * from the "server" extra and a female gender. It then binds an AdmanVariable module carrying
 * genre "jazz", adds a listener that marks the ad finished on any ending event, and starts Adman.
 */
package com.pelrorio.example;

import android.app.Activity;
import android.os.Bundle;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.Gender;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.variable.AdmanVariable;

import java.util.HashMap;
import java.util.Map;

/**
 * An app's screen that plays an ad when it opens: the ad server's url comes in the "server" extra.
 */
public class ExampleActivity extends Activity {
    /**
     * Volatile so that another thread polling it sees the listener's write.
     */
    public volatile boolean finishedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdmanRequest request = new AdmanRequest.Builder()
                .setSiteId(1)
                .setServer(getIntent().getStringExtra("server"))
                .setGender(Gender.FEMALE)
                .build();
        Adman adman = new Adman(this, request);

        Map<String, String> values = new HashMap<>();
        values.put("genre", "jazz");
        adman.bindModule(new AdmanVariable(values));

        adman.addListener(new AdmanEvent.Listener() {
            @Override
            public void onAdmanEvent(AdmanEvent event) {
                System.out.println("AdmanEvent: " + event.getType());
                // COMPLETED, SKIPPED, NONE and FAILED each end the ad. Every other type, such as
                // STARTED, is only printed.
                switch (event.getType()) {
                    case COMPLETED:
                    case SKIPPED:
                    case NONE:
                    case FAILED:
                        finishedAd = true;
                        break;
                }
            }
        });

        // Called last, after the module is bound and the listener added, so that both are in place
        // for the events that start produces.
        adman.start();
    }
}
