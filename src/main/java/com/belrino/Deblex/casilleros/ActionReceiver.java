/*
 * Handles broadcasts carrying an "action" extra, such as the one fired when the service's
 * notifications are tapped. The value "Webview" brings MainActivity forward at the my-packages
 * route and, a second later, broadcasts INTERNET_LOST, which the activity answers by reloading
 * that page. Any other value is only logged. Every broadcast then asks the system to close open
 * system dialogs such as the notification shade.
 */
package com.belrino.Deblex.casilleros;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("action") ;
        if (msg.equals("Webview")){
            openMyPackages(context);
        } else {
            Log.d("TIMER",msg);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void openMyPackages(Context context) {
        Log.d("Prueba", "intento Mainactivity");
        Intent myIntent = new Intent(context, MainActivity.class);
        myIntent.putExtra("DataUrl", "#/pobox/my-packages");
        // SINGLE_TOP reuses a MainActivity already on top of its task, and NEW_TASK is required
        // because a receiver's context is not an activity.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(myIntent);
            Thread.sleep(1000);
            Intent broadcastIntent = new Intent("INTERNET_LOST");
            context.sendBroadcast(broadcastIntent);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
