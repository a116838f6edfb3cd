// Stand-in for Firebase Remote Config's realtime update.
package com.google.firebase.remoteconfig;

public class ConfigUpdate {
}
