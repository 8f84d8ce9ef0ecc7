/*
 * Runs as a sticky background service that polls a web API for alerts and turns each one into a
 * system notification. onStartCommand takes the login JSON sent by MainActivity, keeps it in
 * memory and in a private file so a restart without an intent can recover it, and replaces any
 * running Worker with a new one. The Worker sleeps 30 seconds, POSTs that JSON to the alerts
 * endpoint, and passes every item of the response's "items" array to CreateNotification.
 * CreateNotification records each alert's key as a small private file, so an alert returned by
 * several polls is notified once.
 */
package com.belrino.Deblex.casilleros;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaseParaEjecutarEnSegundoPlano extends Service {
    /**
     * Login data held by this service instance; once it is longer than one character, later starts
     * reuse it and ignore the new intent's extra.
     */
    private String SavedData = "";
   /**
    * Base URL; the worker appends the alerts path and query to it.
    */
   public String MainURL = "https://app.example/";
    /**
     * The single polling thread; stopWorker ends it before a replacement is started.
     */
    private Worker worker;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i( "msg" , "Servicio creado");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
           String Data1 = "";
           // A held value of two or more characters wins over whatever the new intent carries.
           if (SavedData.length() > 1){
               Data1 =SavedData;
           }else{
               try {
                   // On a sticky restart the system may pass a null intent; this call then throws
                   // and the catch reloads the copy saved in the DataBelrino file.
                   Data1 = intent.getStringExtra("Data1");
                   SavedData=Data1;
                   writeToInternalStorage("DataBelrino",Data1);
               }catch(Exception e){
                   Data1 = readFromInternalStorage("DataBelrino");
               }
           }
           Log.i ( "msg" , "Servicio reiniciado");
        Log.i ( "msg" , "Servicio reiniciado" + Data1 );
        // Iniciamos nuestro worker, en lugar del anterior
        stopWorker();
        worker = new Worker ( startId ,Data1);
        worker.start();
        return START_STICKY; //Si el servicio o proceso es destruido, lo reiniciamos
    }


    @Override
    public void onDestroy() {
        // Ends the polling thread so it does not keep running after the service is gone.
        stopWorker();
        super.onDestroy();
    }

    private void stopWorker() {
        if (worker != null) {
            // The flag must be cleared before the interrupt: the interrupt wakes the 30-second
            // sleep, its exception is caught inside the loop, and the loop exits only because it
            // then sees active as false.
            worker.active = false;
            worker.interrupt();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service is controlled only through start and stop calls.
        return null;
    }

    /**
     * Builds and posts one notification for an alert; tapping it broadcasts to ActionReceiver with
     * action Webview. Both branches key the alert as the transaction code followed by the system
     * date, e.g. code G1 and date D5 give the file name G1D5. Any exception is logged and
     * swallowed so the worker keeps looping.
     */
    protected void CreateNotification(String Detail, String TrnCode, String Description, Integer TrnId, String SystemDate){
        try {
            // From Android O a notification must name a channel; older versions build it without
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String NotificationKey =  TrnCode + SystemDate ;


                final String CHANNEL_ID = "Belrino_Notifications";
                // Creating a channel that already exists with the same id and settings has no
                // effect, so repeating this for every alert is harmless.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(CHANNEL_ID);

                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(notificationChannel);

                // Returns the literal empty string only when no file exists for this key, which is
                // what the check below tests for.
                String SavedKey = readFromInternalStorage(NotificationKey);
                Context context = getApplicationContext();
                Intent notificationIntent = new Intent(context, ActionReceiver.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.putExtra("action", "Webview");

                // Request code 1 with UPDATE_CURRENT makes every notification share one
                // PendingIntent whose extras are replaced; ONE_SHOT lets it fire only once.
                PendingIntent contentIntent =  PendingIntent.getBroadcast(context,1, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                // Vibration pattern in milliseconds: wait 500, then vibrate for 1000.
                long[] pattern = {500,1000};

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,CHANNEL_ID)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle("Historial  Guia " + TrnCode)
                        .setContentText(Detail + ":" + Description)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setVibrate(pattern)
                        .setSound(soundUri)
                        .setOnlyAlertOnce(false)
                ;

                // Notifies only for a key not seen before, then writes the key file so later polls
                // returning the same alert stay silent.
                if (manager != null && SavedKey == "") {
                    Random r = new Random( );
                    // Adding a random 0 to 49 to TrnId varies the id, e.g. TrnId 120 and 7 give
                    // 127, so two alerts for one transaction usually get separate notifications.
                    int i = r.nextInt(50);
                    manager.notify(TrnId + i , builder.build());
                    writeToInternalStorage(NotificationKey,NotificationKey);
                }

            }else{
                // Pre-O path: same key, tap intent and check for an earlier key file, but no
                // channel.
                String NotificationKey =  TrnCode + SystemDate ;
                Context context = getApplicationContext();
                Intent notificationIntent = new Intent(context, ActionReceiver.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.putExtra("action", "Webview");

                PendingIntent contentIntent =  PendingIntent.getBroadcast(context,1, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                long[] pattern = {500,1000};

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Notification Notific = new NotificationCompat.Builder(this)
                        .setContentTitle("Historial  Guia " + TrnCode )
                        .setContentText(Detail + ":" + Description )
                        .setAutoCancel(true)
                        .setTicker(".")
                        .setSmallIcon(R.drawable.splashscreen)
                        .setContentIntent(contentIntent)
                        .setVibrate(pattern)
                        .setSound(soundUri)
                        .build();
                String SavedKey = readFromInternalStorage(NotificationKey);
                if (SavedKey == "") {
                    Random r = new Random();
                    int i = r.nextInt(50);
                    NotificationManager notificationManager = (NotificationManager)   getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(TrnId + i, Notific);
                    writeToInternalStorage(NotificationKey,NotificationKey);
                }
            }
        }catch (Exception e) {
            Log.i( "Error" , "Error Notificacion");
            e.printStackTrace();
        }
    }

    /**
     * Without MODE_APPEND the named private file is replaced, holding the value plus a line
     * separator; failures are only logged. Key files therefore read back as their own name with a
     * trailing separator, never as the empty string.
     */
    public void writeToInternalStorage(String fileName,String ValueToWrite) {
        try {
            String eol = System.getProperty("line.separator");
            StringBuffer buffer = new StringBuffer();

            FileOutputStream outputStream = openFileOutput(fileName,MODE_PRIVATE);

            buffer.append(ValueToWrite + eol);

            outputStream.write(buffer.toString().getBytes());

            Log.v("ContentValues", "writeFileToInternalStorage complete.. " + buffer.toString());

            outputStream.close();

        } catch (Exception e) {
            Log.v("ContentValues", "Error: " + e.getMessage());
        }
    }

    /**
     * Reads the whole named file one byte at a time, each byte cast to a char, so the text matches
     * only for single-byte characters. Returns the literal empty string when the file is missing
     * or reading fails.
     */
    public String readFromInternalStorage(String ValueToRead) {
        try {
            StringBuilder buffer = new StringBuilder();

            if (getFileStreamPath(ValueToRead)
                    .exists()) { // Check If File Exists

                Log.v("ContentValues", "readFileFromInternalStorage File found...");
                FileInputStream inputStream = openFileInput(ValueToRead);

                int content;

                while ((content = inputStream.read()) != -1) {

                    buffer.append((char) content);
                }
                Log.v("ContentValues", "readFileFromInternalStorage complete.. " + buffer.toString());

                inputStream.close();
                return buffer.toString();
            }

        } catch (Exception e) {
            Log.v("ContentValues", "Error: " + e.getMessage());
        }
        return "";
    }

    /**
     * Polling thread holding the login JSON it was started with and the start id it passes to
     * stopSelf when it stops.
     */
    class Worker extends Thread {

        /**
         * Cleared by stopWorker to end the loop after the current round.
         */
        public boolean active = true;
        public int startId ;
        public String Data1  = "";

        public Worker(int startId,String Data) {
            // Guardamos el id, para indicarle al sistema cual es el servicio
            // cuyo proceso ha finalizado y debe ser destruido
            // en caso de que el servicio sea eliminado.
            this.startId = startId;
            Data1 = Data;
        }

        // Donde se ejecuta el proceso que queremos que se ejecute
        // en segundo plano sin afectar el rendimiento de la aplicación
        @Override
        public void run() {
            // Mientras activo
            while (active) {

                try {
                    Thread.sleep ( 30000 );  // Dormimos el Thread durante 30 segundos
                    JSONObject jsonParam = null;
                    try {
                        // Data1 must be a JSON object; otherwise JSONException skips this round
                        // and the loop tries again after the next sleep.
                        jsonParam = new JSONObject(Data1);
                        Log.i(  "Llama Webservice" ,"prueba:" +Data1);

                        // Permits all operations under StrictMode for this thread, so the network
                        // calls below run without policy checks.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);


                            // POSTs the login JSON as the request body; 60-second connect and read
                            // timeouts bound each round.
                            URL url = new URL(MainURL + "api/DtmStatusintegration/" + "?Action=GetAlerts");
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();

                            con.setDoOutput(true);
                            con.setConnectTimeout(60000);
                            con.setReadTimeout(60000);
                            con.setRequestMethod("POST");
                            con.setRequestProperty("Content-Type", "application/json");

                            DataOutputStream printout;

                            printout = new DataOutputStream(con.getOutputStream());

                            printout.writeBytes(jsonParam.toString());
                            printout.flush();
                            printout.close();

                            // Reads the whole body, joining lines with carriage returns, which
                            // JSONObject accepts as whitespace.
                            InputStream instream = con.getInputStream();
                            BufferedReader rd = new BufferedReader(new InputStreamReader(instream));
                            StringBuffer response = new StringBuffer();
                            String tempStr;
                            while ((tempStr = rd.readLine()) != null) {
                                response.append(tempStr);
                                response.append('\r');
                            }
                            rd.close();
                            // The response must be an object with an "items" array; a missing key
                            // throws JSONException and skips the round.
                            JSONObject jsonObj = new JSONObject(response.toString());
                            //pareo el array de tracing segun mensaje
                            JSONArray ListTrans = jsonObj.getJSONArray("items");

                            for (int i = 0; i < ListTrans.length(); i++) {
                                String TrnCode = "";
                                String Description = "";
                                String Detail = "";
                                String SystemDate = "";
                                Integer TrnId = 0;

                                JSONObject c = ListTrans.getJSONObject(i);
                                TrnCode = c.getString("_vstTrnCode");
                                Description = c.getString("_vstDescription");
                                Detail = c.getString("_vstDetail");
                                SystemDate = c.getString("_vstSystemDate");
                                // _vstTrnId arrives as a string and must parse as an integer; a
                                // NumberFormatException is not among the exceptions caught below,
                                // so it leaves run.
                                TrnId = Integer.parseInt(c.getString("_vstTrnId"));
                                // Every item is handed on; CreateNotification decides from its
                                // stored keys whether it is new.
                                CreateNotification(Detail, TrnCode, Description, TrnId, SystemDate);

                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                } catch (InterruptedException e) {
                    // An interrupt, as from stopWorker, lands here; the loop then rechecks active.
                    e.printStackTrace();
                }
            }
            stopSelf ( startId );  // Se invoca también una vez se haya terminado el proceso, si fue exitoso o no el proceso, de todos modos se ejecuta este método.
        }
    }
}
