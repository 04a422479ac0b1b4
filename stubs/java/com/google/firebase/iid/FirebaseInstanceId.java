// Stand-in for firebase-iid's com.google.firebase.iid.FirebaseInstanceId. The served package
// (21.1.0) is real but can't run here: its token comes from the Play services app, which no
// machine here has, so getInstanceId() fails with MISSING_INSTANCEID_SERVICE under Robolectric.
// This one answers as it would with the app present: an instance id and a push token, made on
// first use and kept in the app's shared preferences until the app's data is cleared. Like the
// served class it needs the default FirebaseApp.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFERENCES = "com.google.android.gms.appid";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        String token = preferences.getString("token", null);
        if (id == null || token == null) {
            id = randomText(8);
            token = id + ":" + randomText(105);
            preferences.edit().putString("id", id).putString("token", token).apply();
        }
        String instanceId = id;
        String pushToken = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return instanceId;
            }

            @Override
            public String getToken() {
                return pushToken;
            }
        });
    }

    private static String randomText(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
