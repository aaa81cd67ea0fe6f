/*
 * Relays a notification tap to MainActivity. REORDER_TO_FRONT brings an existing instance forward
 * instead of stacking a new one. finish removes this screen, so Back never returns to it.
 */
package com.tt.radio;

import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by the notification: brings the running player to the front and closes itself.
 */
public class back extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent player = new Intent(this, MainActivity.class);
        player.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(player);
        finish();
    }
}
