/*
 * Lets the user add time to one stored contact by watching rewarded video ads, or go to a paid
 * screen instead. onCreate reads the contact's android id, resets the daily ad counter when the
 * date changes, and registers the ad callbacks. ShowAdd allows an ad only for the contact recorded
 * for the day, only under 10 ads a day, and only once the wait time has passed. A finished video
 * starts TimeUpdateTask, whose Volley POST reply updates the "ads_preference" and "ad_token"
 * preferences and the contact's stored time. Those preference keys are the state shared between
 * ShowAdd and the response handler.
 */
package com.pelvivik.android.pelvivik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvivik.android.pelvivik.utilities.AppHelper;
import com.pelvivik.android.pelvivik.utilities.ContactStore;
import com.pelvivik.android.pelvivik.utilities.DateHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTime extends AppCompatActivity {

    private ProgressBar progressBar;
    private Context context;
    private String androidId;
    private Integer versionCode;
    private String requestUrl;
    private Toast toast;
    private DateHelper dateHelper;
    /**
     * Holds 1 while a tap on ShowAdd is waiting for an ad that had not loaded yet, and 0
     * otherwise; the load callback reads it to prompt the user to tap again.
     */
    private int rewardPending;
    /**
     * Kept so that each new message first cancels the one still on screen instead of queueing
     * behind it.
     */
    private ContactStore contactStore ;
    private SharedPreferences adPrefs;
    SharedPreferences tokenPrefs;
    private String adId ;
    private String phoneNumber;
    private FirebaseAnalytics analytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, so the window flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setContentView(R.layout.update_time);

        Appodeal.disableNetwork(this, "facebook");
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", Appodeal.REWARDED_VIDEO);

        this.versionCode = AppHelper.getVersionCode();
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.progressBar = findViewById(R.id.update_time_progress);
        this.rewardPending = 0;
        this.adId = this.getString(R.string.ad_id) ;
        // The anonymous ad callbacks and Volley listeners reach the activity through this field.
        this.context = this ;
        this.requestUrl = this.getString(R.string.update_time_ad) ;

        Bundle bundle = this.getIntent().getExtras();

        if(bundle != null){
            this.phoneNumber = bundle.getString("number") ;
        }

        dateHelper = DateHelper.getInstance() ;
        contactStore = ContactStore.getInstance(context);

        // The android id comes from the first row the contact store returns for the number passed
        // in the "number" extra.
        Cursor cursor = contactStore.getContact(this.phoneNumber);
        cursor.moveToFirst();

        this.androidId = cursor.getString( cursor.getColumnIndex("androidid"));
        cursor.close();

        AppHelper.refreshAndroidId(context , androidId);


        this.adPrefs = context.getSharedPreferences("ads_preference", Context.MODE_PRIVATE);

        Log.v("boolean_value" , ""+!(dateHelper.getCurrentDate().equals(adPrefs.getString("date", ""))));

        // A stored date other than today, which includes a first run with no date saved, starts a
        // new day. The counter goes back to 0 and the current contact is recorded as the day's ad
        // contact.
        if( !(dateHelper.getCurrentDate().equals(adPrefs.getString("date" ,"" ))) ) {
            SharedPreferences.Editor adEditor = adPrefs.edit();

            adEditor.putString("date", dateHelper.getCurrentDate());
            adEditor.putLong("ads_watched", 0);
            adEditor.putString("Number", this.phoneNumber);

            adEditor.commit();
        }

        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded() {
                AppHelper.refreshAndroidId(context , androidId) ;

                // An ad loading after the user already tapped does not play by itself; the user is
                // asked to tap again.
                if (rewardPending == 1) {
                    Toast.makeText(context, "Ad is now Loaded! Click Again !!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRewardedVideoFailedToLoad() {

            }

            @Override
            public void onRewardedVideoShown() {

            }

            @Override
            public void onRewardedVideoFinished(int amount, String name) {
                // The update is sent only after the video finishes. A new task is made each time
                // because an AsyncTask instance can execute only once. The progress bar is hidden
                // again when a response or an error arrives.
                TimeUpdateTask timeUpdateTask = new TimeUpdateTask();
                // Volley calls its listeners on the main thread, and that is where the bar is
                // hidden again.
                progressBar.setVisibility(View.VISIBLE) ;
                timeUpdateTask.execute();
            }

            @Override
            public void onRewardedVideoClosed(boolean finished) {

            }
        });

    }

    @Override
    protected void onResume(){

        super.onResume();
    }

    @Override
    protected void onPause(){

        super.onPause();
    }

    public void ShowAdd(View view) {

        /**
         * The android id identifies the device in the time update request
         * sent after the ad, so it is refreshed before showing the ad.
         */
        AppHelper.refreshAndroidId(context, androidId);

        /*
         * Simply deny the request if value of the this.phoneNumber
         * and stored phoneNumber is different.
         */
        if(!(adPrefs.getString("Number", "").equals(""))) {

            // The contact check applies only once a contact has been recorded. Ads asked for on
            // any other number are refused before the count or wait time is looked at.
            if(!(adPrefs.getString("Number", "").equals(this.phoneNumber))){

                if (toast != null){
                    toast.cancel();
                }

                toast = Toast.makeText(this , "Video Ads can be watched only for one contact per day." , Toast.LENGTH_SHORT);
                toast.show();

                return ;
            }
        }

        /*
         * Check Whether Number of ads watched are less
         * than 10
         */
        if(adPrefs.getLong("ads_watched", 0) >= 10){
            if(toast != null){
                toast.cancel();
            }

            toast = Toast.makeText(this, "You have reached maximum ad limits for today." , Toast.LENGTH_SHORT);
            toast.show();

            return ;
        }

        /*
         * Check Whether Time Remaining for the next ad watch is positive,
         * if not simply proceed to check whether the ad is loaded or not !!
         */
        Long timeRemaining = adPrefs.getLong("ad_wait_time",0) - System.currentTimeMillis() ;

        // With no wait time saved the stored value is 0, so the difference is negative and the ad
        // path is taken.
        if(timeRemaining > 0){
            /*
             * checking whether an existing toast is active or not if it is present
             * then simply cancel it and trigger a new toast .
             */
            if(toast != null){
                toast.cancel();
            }

            // For 90500 ms remaining, the minutes part is 90500/60000 = 1 and the seconds part is
            // (90500/1000)%60 = 90%60 = 30. The toast then reads "1 minutes and 30 seconds".
            toast = Toast.makeText(this, "Next Ad can be watched after " + Long.toString(timeRemaining/(60*1000)) + " minutes and " + Long.toString((timeRemaining/(1000))%60) + " seconds." , Toast.LENGTH_LONG);
            toast.show();

        } else {
            // The flag is set first and cleared only when the ad is actually shown. A tap that
            // finds no loaded ad leaves it at 1 for onRewardedVideoLoaded.
            rewardPending = 1 ;

            if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                rewardPending = 0 ;

                Appodeal.show(this, Appodeal.REWARDED_VIDEO);

            } else {
                if(toast != null){
                    toast.cancel();
                }

                toast = Toast.makeText(this, "Please Wait For The Ad To Load" , Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    public void start_payment(View view) {
        // Without a number from the starting intent, the tap does nothing. Otherwise the number is
        // passed on under the same "number" extra key.
        if(this.phoneNumber != null){
            Intent intent = new Intent(this , UpdateTimePay.class);
            intent.putExtra("number" , this.phoneNumber);
            this.startActivity(intent);
        }
    }

    private void sendTimeUpdate(){

        // This queue serves only this request, so each listener stops it.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);

        /**
         * Mark the token as expired until the server
         * returns a successful response.
         */
        tokenPrefs = getSharedPreferences("ad_token" , MODE_PRIVATE);

        // The key is built from the current token before any reply can replace it. This request is
        // therefore tied to the token the device held when it was sent.
        final String key = AppHelper.generateKey(tokenPrefs.getString("token", "") + adId);

        SharedPreferences.Editor editor = tokenPrefs.edit();

        // The token counts as expired from this point until a success reply clears the flag. An
        // error or a failure reply leaves it set.
        editor.putBoolean("expired", true);
        editor.apply();



        StringRequest timeUpdateRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.v("after_response_in_update_time" , response);

                requestQueue.stop();
                progressBar.setVisibility(View.GONE) ;
                try {
                    // A reply that is not valid JSON, or that lacks "result", ends in the
                    // JSONException handler. The progress bar is already hidden by then.
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getString("result").equals("success")) {

                        Toast.makeText(context.getApplicationContext()  ,"Time Updated Successfully !!" , Toast.LENGTH_LONG).show() ;

                        SharedPreferences.Editor editor = context.getSharedPreferences("ads_preference" , Context.MODE_PRIVATE).edit();

                        // The next ad is blocked for 150000 ms, that is 2 minutes 30 seconds, from
                        // the moment of this reply.
                        editor.putLong("ad_wait_time", System.currentTimeMillis() + 150000);
                        editor.putString("Number", phoneNumber);

                        if(jsonObject.has("ads_left")){
                            // A server count wins over the local one. For example, ads_left 7
                            // stores ads_watched 3, while without it the local count just goes up
                            // by one.
                            editor.putLong("ads_watched", 10 - jsonObject.getLong("ads_left"));
                        } else {
                            editor.putLong("ads_watched" , adPrefs.getLong("ads_watched" , 0) + 1);
                        }

                        // The ad preferences are committed before "time" is read. If that key is
                        // missing, these writes stay but the token and contact store are left
                        // unchanged.
                        editor.commit();

                        SharedPreferences.Editor tokenEditor = tokenPrefs.edit();

                        if (jsonObject.has("token")) {
                            // The old token is kept when none is returned, yet the expired flag is
                            // cleared either way.
                            tokenEditor.putString("token", jsonObject.getString("token"));
                        }
                        tokenEditor.putBoolean("expired", false);
                        tokenEditor.commit();

                        contactStore.updateTime(phoneNumber, jsonObject.getString("time"));

                        // The topic name is the contact's phone number itself.
                        FirebaseMessaging.getInstance().subscribeToTopic(phoneNumber);

                        AppHelper.refreshAndroidId(context , androidId) ;

                    } else {

                        // Each known reason gives its own toast, and an unknown or missing reason
                        // gives none. Only two reasons also change the stored preferences.
                        if( (jsonObject.has("reason")) && (jsonObject.getString("reason").equals("alpha_check")) ){
                            Toast.makeText(context.getApplicationContext()  ,"This network in banned for few minutes because of misuse,Meanwhile please switch to different wifi or contact support" , Toast.LENGTH_LONG).show() ;
                        }

                        if( (jsonObject.has("reason")) && (jsonObject.getString("reason").equals("need_update")) ){
                            Toast.makeText(context.getApplicationContext()  ,"This Version is OutDated,Please update from PlayStore." , Toast.LENGTH_LONG).show() ;
                        }

                        if( (jsonObject.has("reason")) && (jsonObject.getString("reason").equals("crossed_ad_limits")) ){

                            Toast.makeText(context.getApplicationContext(), "You have already reached maximum ads limit." , Toast.LENGTH_LONG).show();

                            SharedPreferences.Editor adEditor = context.getSharedPreferences("ads_preference" , Context.MODE_PRIVATE).edit();
                            // Storing 10 makes ShowAdd's limit check refuse further ads until the
                            // next date reset sets the count back to 0.
                            adEditor.putLong("ads_watched", 10);
                            adEditor.apply();

                        }

                        if( (jsonObject.has("reason")) && (jsonObject.getString("reason").equals("different_contact")) ){

                            Toast.makeText(context.getApplicationContext(), "Video ads can be watched only for one contact." , Toast.LENGTH_LONG).show();

                            if(jsonObject.has("main_number")){

                                SharedPreferences.Editor adEditor = context.getSharedPreferences("ads_preference" , Context.MODE_PRIVATE).edit();
                                // Recording the server's main number makes ShowAdd refuse ads for
                                // any other contact for the rest of the day.
                                adEditor.putString("Number", jsonObject.getString("main_number"));
                                adEditor.apply();
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure leaves the token marked expired and the ad counters untouched, so the
                // user can simply try again.
                Log.v("in_volley", "failed " + error);
                requestQueue.stop();
                progressBar.setVisibility(View.GONE) ;
                Toast.makeText(context.getApplicationContext()  ,"Time could not be updated, please try again." , Toast.LENGTH_LONG).show() ;
            }
        }){

            @Override
            protected Map<String, String> getParams() {

                // Volley sends these as form-encoded POST fields. The date lets the server count
                // ads for the same day the device uses.
                Map<String, String> params = new HashMap<String, String>();

                params.put("phone_number" , phoneNumber) ;
                params.put("android_id" , androidId) ;
                params.put("key" , key) ;
                params.put("versioncode" , versionCode.toString() );
                params.put("date" , dateHelper.getCurrentDate());

                return params;
            }
        };

        // Each try waits up to 30 seconds, and Volley's default retry count and backoff apply
        // between tries.
        timeUpdateRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        30000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        requestQueue.add(timeUpdateRequest);
    }

    /**
     * An inner class, so it can call the activity's sendTimeUpdate directly. Its background work
     * only builds the request and adds it to the queue; the network call and replies are handled
     * by Volley.
     */
    public class TimeUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            sendTimeUpdate();

            return null;
        }
    }
}
