/*
 * Starts the process-wide services at launch, in order: crash reporting, Firebase, the Fresco
 * image pipeline, the Realm database, then DataStorage. A system property can then point the API
 * client and the payment SDK at another server. After that it fires three background requests
 * through ApiClient: the push token, the version info and the Easter ad. The version-info callback
 * only logs its outcome. The ad callback stores the ad in DataStorage on success and logs
 * otherwise.
 */
package io.meldatix.dieselmobile;

import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;
import io.meldatix.dieselmobile.models.AdModel;
import io.meldatix.dieselmobile.models.requests.VersionInfoRequest;
import io.meldatix.dieselmobile.models.responses.VersionInfoResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.MyMigration;
import io.meldatix.dieselmobile.utils.fresco.ImagePipelineConfigFactory;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import kg.mobilnik.sdk.Acquiring;
import kg.mobilnik.sdk.Utils;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DieselApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(this);

        //fresco
        Fresco.initialize(this, ImagePipelineConfigFactory
                .getImagePipelineConfig(this));

        //Realm
        try {
            Realm.init(this);
            // Schema version 1 with MyMigration: Realm runs the migration when it opens a database
            // file written at a lower schema version.
            RealmConfiguration config = new RealmConfiguration.Builder().schemaVersion(1).migration(new MyMigration()).build();
            Realm.setDefaultConfiguration(config);
        } catch (Exception e) {
            // A Realm set-up failure is only printed, so the rest of start-up carries on
            // regardless.
            e.printStackTrace();
        }

        //DataStorage
        DataStorage.init(getApplicationContext());
        // A new random UUID is handed to DataStorage on every launch, before the version-info
        // request below reads DataStorage.shared.uuid.
        DataStorage.setUUID(UUID.randomUUID().toString());

        DataStorage.fixNightMode();

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());

        // The setting diesel.server (a root URL such as http://127.0.0.1:8089/) points the app at
        // another forum server, such as the stand-in server of stubs/ on this machine, and the
        // payment SDK at its Mobilnik API under <root>mobilnik (the SDK reads its api_url once,
        // when its Acquiring is first made).
        String server = System.getProperty("diesel.server");
        if (server != null) {
            ApiClient.instance.initRetrofit(server + "api/v1/");
            ApiClient.uploadsUrl = server + "uploads/";
            Acquiring.getInstance(this);
            Utils.API_URL = server + "mobilnik";
        }

        // These requests come after the server override, so when the property is given they go
        // through the Retrofit instance that initRetrofit set up.
        ApiClient.instance.sendToken(FirebaseInstanceId.getInstance().getToken());

        ApiClient.instance.sendVersionInfo(new VersionInfoRequest(DataStorage.shared.uuid, BuildConfig.VERSION_NAME),
                new Callback<VersionInfoResponse>() {
                    @Override
                    public void onResponse(Call<VersionInfoResponse> call, Response<VersionInfoResponse> response) {
                        // Three outcomes are told apart: a 2xx reply, split on the body's success
                        // flag; an HTTP 400; and any other status, logged as a server error.
                        // Nothing is retried.
                        if (response.isSuccessful()) {
                            if (response.body().success) {
                                Log.d(DieselApplication.class.getSimpleName(), "sendVersionInfo success");
                            } else {
                                Log.d(DieselApplication.class.getSimpleName(), "sendVersionInfo failure " + response.body().message);
                            }
                        } else if (response.code() == 400) {
                            Log.d(DieselApplication.class.getSimpleName(), "sendVersionInfo failure bad request");
                        } else {
                            Log.d("getSections", "server error");
                            Log.d(DieselApplication.class.getSimpleName(), "sendVersionInfo failure server error");
                        }
                    }

                    @Override
                    public void onFailure(Call<VersionInfoResponse> call, Throwable t) {
                        // Retrofit calls this, instead of onResponse, when no HTTP reply could be
                        // obtained or processed, for example on a network error.
                        Log.d(DieselApplication.class.getSimpleName(), "sendVersionInfo failure connection error");
                    }
                });

        ApiClient.instance.getEasterAd(new Callback<AdModel>() {
            @Override
            public void onResponse(Call<AdModel> call, Response<AdModel> response) {
                // The ad is stored only when the reply is 2xx, has a body and its success flag is
                // set. Every other case, including an HTTP error status, is logged with the same
                // message as a connection failure.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    DataStorage.get().setEasterAd(response.body().advertising);
                } else {
                    Log.d(DieselApplication.class.getSimpleName(), "getEasterAd failure connection error");
                }
            }

            @Override
            public void onFailure(Call<AdModel> call, Throwable t) {
                Log.d(DieselApplication.class.getSimpleName(), "getEasterAd failure connection error");
            }
        });
    }
}
