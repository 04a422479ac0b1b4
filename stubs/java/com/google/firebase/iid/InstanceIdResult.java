// Stand-in for firebase-iid's com.google.firebase.iid.InstanceIdResult; see FirebaseInstanceId for
// why firebase-iid is replaced.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
