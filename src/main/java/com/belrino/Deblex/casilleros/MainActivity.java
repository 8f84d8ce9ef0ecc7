/*
 * Hosts the web app in an AdvancedWebView and bridges its login state to OneSignal push and the
 * polling service. After loading the start route, a timer polls the page every 3 seconds through
 * JavaScript for login JSON. Once that data has a positive userPoboxId, it sets the OneSignal
 * external user id, starts the service with the JSON and cancels the timer. It also registers for
 * INTERNET_LOST, sent by ActionReceiver, to reload the my-packages route. Each finished page load
 * stops the service, clears the stored data from localStorage and, on the exit route, ends the
 * process after 3 seconds.
 */
package com.belrino.Deblex.casilleros;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.onesignal.OneSignal;

import im.delight.android.webview.AdvancedWebView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AdvancedWebView.Listener {

    public AdvancedWebView mWebView;
    SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private int STORAGE_PERMISSION_CODE = 1;
    public String TAG_HTTP_URL_CONNECTION = "HTTP_URL_CONNECTION1";
    public String UserName = "";
    public Integer PoboxId = 0;
    /**
     * Latest login JSON read from the page; SendData passes its string form to the service.
     */
    public  JSONObject Data1 = new JSONObject();
    /**
     * Base URL of the web app; hash routes are appended to it.
     */
    public String MainUrl = "https://app.example/lockers/";
     /**
      * Registered in SendData for INTERNET_LOST; any such broadcast reloads the my-packages page.
      */
     BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GotoMain("");
        }
    };
    /**
     * Default hash route, replaced by a DataUrl extra when one arrives, as from ActionReceiver.
     */
    public String InitUrl= "#/login/1///1";
    /**
     * Drives the login poll; once cancelled a Timer cannot be scheduled again.
     */
    Timer myTimer = new Timer ();
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These steps run before super.onCreate: the storage permission request, the system screen
        // asking to exempt this app from battery optimisation (opened on every create), and
        // OneSignal setup.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int grant = ContextCompat.checkSelfPermission(this, permission);
        if (grant != PackageManager.PERMISSION_GRANTED) {
             requestStoragePermission();
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // A launch with extras but no DataUrl keeps the login route.
        if(bundle != null)
        { InitUrl = bundle.getString("DataUrl", InitUrl); }
        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.casilleros_view);
        mWebView.setListener(this, this);

        Log.i("Initurl" , MainUrl + InitUrl);

        mWebView.loadUrl(MainUrl + InitUrl,true);
        mySwipeRefreshLayout = findViewById(R.id.swipeContainer);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are needed by the poll below, which reads and writes
        // localStorage.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);



        // Pull-to-refresh reloads the page; onPageFinished turns the spinner off again.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mySwipeRefreshLayout.setRefreshing(true);
                        mWebView.reload();
                    }
                }
        );

        // With multiple windows allowed, window.open and target links reach onCreateWindow below.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.setWebChromeClient(new WebChromeClient(){
            WebView newWebView = new WebView(MainActivity.this);//as the destination webview for popup window

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit-test extra holds the link URL when the window was opened from a tapped
                // link.
                String Url = view.getHitTestResult().getExtra(); //extract the url in the message
                // A link URL opens in an external app and no window is created; returning false
                // tells the WebView the request was not handled.
                if (Url != null && Url != ""){
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Url)));
                    return false;
                }else{

                // Without a URL, a fresh WebView is handed back through the message's transport,
                // and sendToTarget must be called for the page's new window to attach to it.
                newWebView = new WebView(view.getContext());
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public void onCloseWindow(WebView window) {
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj; //the message carried the new webview as the transport object
                transport.setWebView(newWebView); //assign the new window to it, so that it can work as a controller.
                resultMsg.sendToTarget();
                return true;}
            }
        });

        // Posted to the view's queue so scheduling runs on the UI thread; the first poll comes 1
        // second later, then one every 3 seconds.
        mWebView.post ( new Runnable()
        {

            @Override
            public void run()
            {
                myTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on a background thread, and WebView methods such as
                        // evaluateJavascript must be called on the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The script copies the text of the page's Data element into
                                // localStorage and returns it; without that text it returns the
                                // saved lsmisilAppPobox.Data value.
                                Log.i("MainActivity", TAG_HTTP_URL_CONNECTION);
                                // and here comes the "trick"
                                mWebView.evaluateJavascript("(function() { var Data= document.getElementById(\"Data\").innerHTML;if(Data!=null){localStorage.setItem(\"Data\",Data);return localStorage.getItem(\"Data\");} else {return localStorage.getItem(\"lsmisilAppPobox.Data\");} })();",
                                        new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {
                                                //parsear aqui y devolver
                                                if (value !=null && value != "" && value!="null" && value.length() > 4 ) {
                                                    // evaluateJavascript hands back the result
                                                    // JSON-encoded, so an object string arrives quoted
                                                    // and escaped; this strips backslashes and the
                                                    // quotes next to braces, restores the quote before
                                                    // the userName key, and the substring drops the
                                                    // outer quotes. Values of four characters or fewer,
                                                    // and the text null, count as no data.
                                                    String Valor2 = value.replace("\\", "").replace("{\"", "{").replace("\"}", "}").replace("{userName","{\"userName");
                                                    String Valor = Valor2.substring(1, Valor2.length() - 1);
                                                    JSONObject Data = null;
                                                    try {
                                                        Data = new JSONObject(Valor);
                                                        Log.d("LogName",Data.getString("userName"));
                                                        UserName = Data.getString("userName");
                                                        // userPoboxId must parse as an integer; zero or less
                                                        // means no logged-in user yet, so polling goes on.
                                                        PoboxId = Integer.parseInt(Data.getString("userPoboxId"));
                                                        if (PoboxId >0) {
                                                            String UserID = Data.getString("userId");
                                                            Log.d("uSERIDDATA",UserID);
                                                            // Links this device's OneSignal subscription to the
                                                            // app's user id.
                                                            OneSignal.setExternalUserId(UserID);
                                                            Data1 = Data;
                                                            SendData(Data);
                                                            // Ends polling after the first logged-in read, so
                                                            // SendData runs at most once per timer.
                                                            stopTask();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                else {
                                                    Log.d("LogName","No hay datos locales");
                                                }

                                            }
                                        });
                            }});
                    }}, 1000, 3000);
            }
            // Cancels the shared timer; later cancel calls, as in onDestroy, have no effect.
            public void stopTask()
            {
                if (myTimer != null)
                {
                    Log.d ( "TIMER", "timer canceled" );
                    myTimer.cancel ();
                }
            }
        } );
    }

    public void SendData(JSONObject Data){
        // Registered here, so INTERNET_LOST is handled only after login data has been sent.
        registerReceiver ( broadcastReceiver, new IntentFilter("INTERNET_LOST") );
        Intent intent = new Intent ( this, ClaseParaEjecutarEnSegundoPlano.class );
        // The service reads this extra only while it holds no data yet; the JSON is posted on
        // every poll.
        intent.putExtra("Data1",Data1.toString());

        startService ( intent );
    }

    /**
     * Replaces the layout with a fresh web view at the my-packages route, reapplying the listener
     * and the storage settings the page needs.
     */
    public void GotoMain(String data){
        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.casilleros_view);
        mWebView.setListener(this, this);
        mWebView.loadUrl(MainUrl + "#/pobox/my-packages");
        mySwipeRefreshLayout = findViewById(R.id.swipeContainer);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // AdvancedWebView needs these lifecycle calls forwarded to pause and resume its web view.
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the poll so it no longer touches the destroyed web view.
        myTimer.cancel();
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded so the web view can finish requests it started, such as file choosers.
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // AdvancedWebView returns false after going back in its own history, so the activity's
        // default back handling runs only when there is no page to return to.
        if (!mWebView.onBackPressed()) { return; }

        super.onBackPressed();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        //En inicio de carga de pagina
    }
    /**
     * Runs after every page load: stops the service and clears both localStorage keys the poll
     * reads before checking for the exit route.
     */
    @Override
    public void onPageFinished(String url) {
        //En fin de pagina
        stopService ( new Intent ( this, ClaseParaEjecutarEnSegundoPlano.class ) );
        mWebView.evaluateJavascript("(function() {localStorage.removeItem(\"lsmisilAppPobox.Data\");localStorage.removeItem(\"Data\");return ''; })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Al llegar a la pagina de salida se cierra la aplicacion a los 3 segundos
                        final String ExitUrl = MainUrl +"#/login/20/%20/exit/1";
                        // An exact match with MainUrl followed by #/login/20/%20/exit/1 starts a
                        // 3-second countdown that ends the whole process.
                        if (mWebView.getUrl().equals(ExitUrl)){
                            new CountDownTimer(3000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }
                                public void onFinish() {
                                    System.exit(0);
                                }
                            }.start();
                        }
                        // Also ends a pull-to-refresh spinner started in onRefresh.
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        //En error
    }

    /**
     * Hands downloads to AdvancedWebView's helper under the suggested file name.
     */
    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        //En descarga
        AdvancedWebView.handleDownload(this,url,suggestedFilename);

    }

    @Override
    public void onExternalPageRequest(String url) {
        //En otra pagina
    }


    //Funcion que me permite preguntar por permiso y pedirselo a usuario si lo necesita.
    private void requestStoragePermission(){
        // Choosing Cancel in the explanation dialog dismisses it and ends the process.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            //Si el usuario ha denegado la petición anterior, se le muestra un mensaje y se solicita aceptar el permiso.
            new AlertDialog.Builder(this)
                    .setTitle("Se necesita permiso de escritura")
                    .setMessage("Este permiso se necesita para descargar archivos desde AppEjemplo")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            System.exit(0);
                        }
                    })
                    .create().show();
        }else {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},STORAGE_PERMISSION_CODE);
        }
    }

    //Metodo cuando se recibe la respuesta del usuario y muestra la respuesta al usuario por si ha sido aceptada o denegada.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled; the result is just reported with a toast.
        if (requestCode == STORAGE_PERMISSION_CODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this,"Permiso Aceptado",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this,"Permiso Denegado",Toast.LENGTH_SHORT).show();
            }
        }

    }

}
