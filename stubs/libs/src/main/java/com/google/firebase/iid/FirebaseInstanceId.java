// Stand-in for Firebase Instance ID: the Firebase service that issues push tokens cannot be had here.
// getToken answers null, as before Firebase has issued a token, unless a host gives a token in the system
// property "diesel.fcmtoken".
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return System.getProperty("diesel.fcmtoken");
    }
}
