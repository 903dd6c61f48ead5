/*
 * A TimerTask that checks one StringeeCall2's media health on each tick and calls restartMedia
 * when media must be rebuilt. With a remote track it asks the track's PeerConnection for stats,
 * and processStats works out the received audio bitrate from them. Without a track it checks only
 * connectivity. Both paths share state kept on the call: restartNeeded, restartSuppressed,
 * clientIp, zeroBitrateCount, lastStatsTime and lastBytesReceived. A restart happens only when
 * restartNeeded is set and the client is connected.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.stringee.call.StringeeCall2;
import com.stringee.video.StringeeVideoTrack;

import java.math.BigInteger;
import java.util.Map;
import java.util.TimerTask;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public final class CallStatsTask extends TimerTask {
    /**
     * The call whose fields are read and updated on every run.
     */
    public final StringeeCall2 call;

    public CallStatsTask(StringeeCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        StringeeCall2 stringeeCall2 = this.call;
        StringeeVideoTrack stringeeVideoTrack = stringeeCall2.remoteTrack;
        if (stringeeVideoTrack != null) {
            PeerConnection peerConnection = stringeeVideoTrack.peerConnection;
            if (peerConnection != null) {
                // The report arrives through the callback, so the bitrate and restart checks
                // happen in processStats, not here. A null PeerConnection skips this tick
                // entirely.
                peerConnection.getStats(this::processStats);
            }
        } else {
            // Without a track, flag a restart when the client is disconnected or the network changed
            boolean isConnectedNow = stringeeCall2.client.isConnected();
            StringeeCall2 latestCall;
            if (isConnectedNow) {
                latestCall = this.call;
                // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. An IP change is
                // found by comparing the call's remembered clientIp with the client's current one,
                // and the call's copy is then updated so one change flags a restart only once.
                NetworkInfo networkInfo = ((ConnectivityManager) latestCall.context.getSystemService("connectivity")).getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    latestCall = this.call;
                    String nt = latestCall.client.clientIp;
                    if (!latestCall.clientIp.equals(nt)) {
                        latestCall = this.call;
                        latestCall.clientIp = nt;
                        latestCall = this.call;
                        if (!latestCall.restartSuppressed) {
                            latestCall.restartNeeded = true;
                        }
                    }
                }
            } else {
                latestCall = this.call;
                if (!latestCall.restartSuppressed) {
                    latestCall.restartNeeded = true;
                }
            }
            latestCall = this.call;
            // While the client is disconnected the flag stays set, and a later tick retries the
            // restart.
            if (latestCall.restartNeeded && latestCall.client.isConnected()) {
                this.call.restartMedia();
            }
        }
    }

    /**
     * Takes bytesReceived from inbound-rtp audio entries; if several match, the last one iterated
     * wins, and with no match the value is 0. The bitrate is then computed against the previous
     * sample stored on the call.
     */
    public final void processStats(RTCStatsReport rtcsReport) {
        if (rtcsReport.getStatsMap() != null) {
            int bytesReceived = 0;
            for (Map.Entry<String, RTCStats> entry : rtcsReport.getStatsMap().entrySet()) {
                Map<String, Object> members = entry.getValue().getMembers();
                String str;
                if (entry.getValue().getType().equals("inbound-rtp") && members.containsKey("kind") && (str = (String) members.get("kind")) != null && str.equals("audio")) {
                    BigInteger bytes;
                    if ((bytes = (BigInteger) members.get("bytesReceived")) != null) {
                        // intValue keeps only the low 32 bits of the counter.
                        bytesReceived = bytes.intValue();
                    } else {
                        bytesReceived = 0;
                    }
                }
            }
            // Time in seconds as a double, so the rate is divided by a fractional interval.
            double ts = ((double) System.currentTimeMillis()) / 1000.0d;
            StringeeCall2 stringeeCall2 = this.call;
            double d = stringeeCall2.lastStatsTime;
            StringeeCall2 latestCall;
            // received audio bitrate in bits per second since the previous sample
            if (d != 0.0d) {
                stringeeCall2.audioBitrate = (long) ((((bytesReceived - stringeeCall2.lastBytesReceived) * 8L) / (ts - d)));
            }
            stringeeCall2.lastStatsTime = ts;
            stringeeCall2.lastBytesReceived = bytesReceived;
            // A zero bitrate is counted only while the client is disconnected, and a restart is
            // flagged once the count passes 10, on the 11th such tick, unless restarts are
            // suppressed. Any nonzero bitrate resets the count and clears restartNeeded, which
            // cancels a flag set earlier.
            if (stringeeCall2.audioBitrate == 0) {
                if (!stringeeCall2.client.isConnected()) {
                    stringeeCall2 = this.call;
                    stringeeCall2.zeroBitrateCount++;
                }
                stringeeCall2 = this.call;
                if (stringeeCall2.zeroBitrateCount > 10 && !stringeeCall2.restartSuppressed) {
                    stringeeCall2.restartNeeded = true;
                }
            } else {
                stringeeCall2.zeroBitrateCount = 0;
                stringeeCall2.restartNeeded = false;
            }
            latestCall = this.call;
            // The same IP-change check as in run, done after the bitrate check so it can set
            // restartNeeded again after a nonzero bitrate has cleared it.
            NetworkInfo info = ((ConnectivityManager) this.call.context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                latestCall = this.call;
                String nt = latestCall.client.clientIp;
                if (!latestCall.clientIp.equals(nt)) {
                    latestCall = this.call;
                    latestCall.clientIp = nt;
                    latestCall = this.call;
                    if (!latestCall.restartSuppressed) {
                        latestCall.restartNeeded = true;
                    }
                }
            }
            latestCall = this.call;
            if (latestCall.restartNeeded && latestCall.client.isConnected()) {
                this.call.restartMedia();
            }
        }
    }
}
