// Stand-in for Firebase Remote Config's error.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
}
