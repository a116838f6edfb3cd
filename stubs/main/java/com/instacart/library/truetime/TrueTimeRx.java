// Stand-in for the TrueTime library (not served by a registry): asks an NTP server by SNTP
// through commons-net and keeps the NTP time plus the time elapsed since. The system property
// truetime.ntp.server (host:port) points it at a server on this machine in place of the pool host
// it is given.
package com.instacart.library.truetime;

import io.reactivex.Single;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.util.Date;

public class TrueTimeRx {

    private static volatile long ntpMillis;
    private static volatile long atNanos;
    private static volatile boolean initialized = false;

    public static TrueTimeRx build() {
        return new TrueTimeRx();
    }

    public Single<Date> initializeRx(String ntpPool) {
        return Single.fromCallable(() -> {
            String server = System.getProperty("truetime.ntp.server", ntpPool + ":123");
            int colon = server.lastIndexOf(':');
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(java.time.Duration.ofSeconds(2));
            try {
                client.open();
                TimeInfo info = client.getTime(InetAddress.getByName(server.substring(0, colon)), Integer.parseInt(server.substring(colon + 1)));
                info.computeDetails();
                long now = System.nanoTime();
                ntpMillis = info.getReturnTime() + info.getOffset();
                atNanos = now;
                initialized = true;
                return now();
            } finally {
                client.close();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Date now() {
        if(!initialized) {
            throw new IllegalStateException("TrueTime was not initialized");
        }
        return new Date(ntpMillis + (System.nanoTime() - atNanos) / 1_000_000);
    }
}
