// Stand-in for the native media libraries (MediaFilter, ImageTransform, Media, mediaplayer) behind com.eldanex.player.RtpMobilePlayer: the player's state and the speakers' audio it renders.
package com.obnovan.host.media;

import com.eldanex.player.RtpMobilePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps what the app configures per device type and mic index: the media (CMS) server, the
 * session key, the audio format, the speaker and the mute state. There is no network: a mic counts
 * as logged in once the player is created and the mic has a server and a session key. While the
 * player listens (SetRadioMicListenState), RenderAudio mixes a tone for every logged-in, unmuted
 * mic with a speaker, as the media server would deliver their voices, in real time (16 kHz mono
 * 16 bit: no more than the time since listening began allows); no speaker, no audio.
 * Uplink: BeginSpeak/StopSpeak keep the mic the user speaks on.
 */
@Implements(RtpMobilePlayer.class)
public class ShadowRtpMobilePlayer {

    /** The shadow of the last player made (the app keeps one at a time). */
    private static volatile ShadowRtpMobilePlayer last;

    private boolean inited;
    private boolean created;
    private long userId;
    private long roomId;
    private String appHost;
    private int appPort;
    private long sessionId;
    private byte[] sessionKey;
    private boolean listening;
    private int micCount;
    private final Map<Integer, String> servers = new HashMap<>();
    private final Map<Integer, Long> speakers = new HashMap<>();
    private final Map<Integer, Boolean> muted = new HashMap<>();
    private final Map<Integer, Integer> sampleRates = new HashMap<>();
    private final Map<Integer, Integer> speaking = new HashMap<>();
    private long renderedBytes;
    /** When listening began (ms) and the bytes delivered since. */
    private long listenSince;
    private long listenBytes;
    private long samplePos;

    private static int key(byte type, int index) {
        return type * 100 + index;
    }

    // ---- for tests ----

    public static ShadowRtpMobilePlayer last() {
        return last;
    }

    public synchronized boolean isCreated() {
        return created;
    }

    public synchronized long getRoomId() {
        return roomId;
    }

    public synchronized String getAppHost() {
        return appHost + ":" + appPort;
    }

    /** "host:port" of the media server of an audio mic, or null. */
    public synchronized String getServer(int mic) {
        return servers.get(key((byte) 0, mic));
    }

    /** The speaker set on an audio mic, 0 when none. */
    public synchronized long getSpeaker(int mic) {
        Long s = speakers.get(key((byte) 0, mic));
        return s == null ? 0 : s;
    }

    public synchronized boolean isListening() {
        return listening;
    }

    public synchronized long getRenderedBytes() {
        return renderedBytes;
    }

    /** The mic the player is speaking on (uplink), -1 when none. */
    public synchronized int getSpeakingMic() {
        return speaking.isEmpty() ? -1 : speaking.keySet().iterator().next() % 100;
    }

    // ---- natives ----

    @Implementation
    protected void nativePlayerInit() {
        synchronized (this) {
            inited = true;
        }
        last = this;
    }

    @Implementation
    protected synchronized void nativePlayerCreate(long userId, long roomId, String sessionKey, String appHost, int appPort) {
        if (!inited) {
            return;
        }
        this.userId = userId;
        this.roomId = roomId;
        this.appHost = appHost;
        this.appPort = appPort;
        created = true;
    }

    @Implementation
    protected synchronized boolean nativePlayerIsCreated() {
        return created;
    }

    @Implementation
    protected synchronized void nativeClose() {
        created = false;
        listening = false;
        servers.clear();
        speakers.clear();
        speaking.clear();
    }

    @Implementation
    protected synchronized void nativePlayerRelease() {
        nativeClose();
        inited = false;
    }

    @Implementation
    protected synchronized boolean SetCmsAddr(byte type, short index, String ip, int port) {
        if (ip == null || ip.isEmpty() || port <= 0) {
            return false;
        }
        servers.put(key(type, index), ip + ":" + port);
        return true;
    }

    @Implementation
    protected synchronized void SetUserSessionKey(long userId, byte[] sessionKey) {
        this.sessionId = userId;
        this.sessionKey = sessionKey;
    }

    @Implementation
    protected synchronized boolean GetCmsLoginState(byte type, short index) {
        return created && sessionKey != null && servers.containsKey(key(type, index));
    }

    @Implementation
    protected synchronized void SetAudioConfig(byte type, short index, byte sampleBit, int sampleRate, short channelNumber,
                                               short samplesPerBuffer, short cacheTimeout, short minimumBufferSize) {
        sampleRates.put(key(type, index), sampleRate);
    }

    @Implementation
    protected synchronized void SetDevPlayState(byte type, short index, byte devType, boolean mute) {
        muted.put(key(devType, index), mute);
    }

    @Implementation
    protected synchronized boolean GetDevPlayState(byte type, short index, byte devType) {
        Boolean m = muted.get(key(devType, index));
        return m != null && m;
    }

    @Implementation
    protected synchronized boolean SetSpeakerInfo(byte type, short micIndex, long spearkerUin, long spearkerRole, long spearkerMode) {
        if (micIndex < 0 || (micCount > 0 && micIndex >= micCount)) {
            return false;
        }
        speakers.put(key(type, micIndex), spearkerUin);
        return true;
    }

    @Implementation
    protected synchronized boolean GetSpeakerInfo(byte type, short micIndex, long spearkerUin, long spearkerRole, long spearkerMode) {
        Long s = speakers.get(key(type, micIndex));
        return s != null && s == spearkerUin;
    }

    @Implementation
    protected synchronized void SetMicCount(byte type, short count) {
        micCount = count;
    }

    @Implementation
    protected synchronized boolean GetRadioMicListenState() {
        return listening;
    }

    @Implementation
    protected synchronized boolean SetRadioMicListenState(boolean flag) {
        if (flag && created && !listening) {
            listenSince = System.currentTimeMillis();
            listenBytes = 0;
        }
        listening = flag && created;
        return listening == flag;
    }

    /** Mixes a 440 Hz tone per audible speaker into bAudio (16-bit little endian); returns the bytes written. */
    @Implementation
    protected synchronized int RenderAudio(byte[] bAudio, int iSize) {
        if (!listening || bAudio == null) {
            return 0;
        }
        int voices = 0;
        for (Map.Entry<Integer, Long> s : speakers.entrySet()) {
            int k = s.getKey();
            boolean audible = k / 100 == 0 && s.getValue() != 0 && servers.containsKey(k) && sessionKey != null
                    && !Boolean.TRUE.equals(muted.get(k));
            if (audible) {
                voices++;
            }
        }
        if (voices == 0) {
            return 0;
        }
        long due = (System.currentTimeMillis() - listenSince) * 32 - listenBytes;
        int n = (int) Math.min(due, Math.min(iSize, bAudio.length)) & ~1;
        if (n <= 0) {
            return 0;
        }
        listenBytes += n;
        for (int i = 0; i < n; i += 2) {
            double v = Math.sin(2 * Math.PI * 440 * (samplePos++) / 16000.0) * 3000 * voices;
            short sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            bAudio[i] = (byte) sample;
            bAudio[i + 1] = (byte) (sample >> 8);
        }
        renderedBytes += n;
        return n;
    }

    @Implementation
    protected synchronized boolean BeginSpeak(byte type, short micIndex, int audio_rate, int pixelformat, int codecType) {
        if (!GetCmsLoginState(type, micIndex)) {
            return false;
        }
        speaking.put(key(type, micIndex), audio_rate);
        return true;
    }

    @Implementation
    protected synchronized void StopSpeak(byte type, short micIndex) {
        speaking.remove(key(type, micIndex));
    }
}
