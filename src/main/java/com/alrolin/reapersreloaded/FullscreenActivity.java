package com.alrolin.reapersreloaded;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alrolin.reapersreloaded.services.NetIntentService;

public class FullscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first poll; each run of the service then schedules the next one.
        startService(new Intent(this, NetIntentService.class));
    }
}
