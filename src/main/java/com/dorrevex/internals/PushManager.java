/*
 * Turns the push API calls into HTTPS requests against the configured push server, and keeps their
 * results in one private SharedPreferences file whose reads fall back to manifest meta-data. Every
 * call that reports to a callback queues its work on a shared pool of daemon threads, so callbacks
 * fire on those threads and never on the caller's. Each request goes through call; parse turns the
 * body into JSON, and response checks meta.code before handing back the response object.
 * Registration must save APP_KEY and ANID first, because lookupRegistration and PushService later
 * read both from settings rather than taking them as arguments.
 */
package com.dorrevex.internals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.push.AnPush;
import com.dorrevex.push.IAnPushCallback;
import com.dorrevex.push.IAnPushRegisterAnIdCallback;
import com.dorrevex.push.IAnPushRegistrationCallback;
import com.dorrevex.push.IAnPushSettingsCallback;
import com.dorrevex.push.PushService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The push API over the push server (meta-data com.dorrevex.push.SERVER, else push.dorrevex.com):
 * device tokens, anIds, mute and settings over HTTPS, and the local settings store. Calls with a
 * callback run on the SDK's own threads and answer there.
 * Replies are {"meta":{"code":200},"response":{...}} or {"meta":{"code","message"}}; a refused call
 * fails with 2116 and the server's message, a network failure with -1.
 */
public class PushManager implements AnPushApi {
    static String TAG = "AnPush";
    static final String DEFAULT_SERVER = "push.dorrevex.com";
    /**
     * Read through getSetting, so the server can come from a saved setting or from the manifest's
     * meta-data; an empty result selects DEFAULT_SERVER.
     */
    static final String SERVER_SETTING = "com.dorrevex.push.SERVER";
    /**
     * One file name for every instance, so the PushManagers that PushService, AnPush and
     * MiPushReceiver each create all read and write the same settings.
     */
    private static final String PREFS = "com.dorrevex.push";
    /**
     * The provider for which requestAnId may start PushService after a successful registration.
     */
    private static final String PROVIDER_ARROWNOCK = "android-arrownock";

    /**
     * One pool shared by all instances: it creates threads on demand and reuses idle ones, and
     * because they are daemon threads a queued request does not keep the JVM alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "anpush-task");
            t.setDaemon(true);
            return t;
        }
    });

    Context context;

    public PushManager(Context context) {
        // Keeps the application context when there is one, so a short-lived Activity passed in is
        // held neither by this object nor by its pooled tasks.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---- registration ----

    @Override
    public void registerDeviceCallback(String appId, String deviceToken, String customDeviceName, IAnPushRegistrationCallback callback, boolean autoStartPushService, String provider) {
        // The caller's token becomes this provider's stored token, so the task registers with it.
        if ("android-gcm".equals(provider)) {
            saveGcmRegistrationId(this, context, deviceToken);
        } else if ("android-mipush".equals(provider)) {
            saveSetting("MIPUSH_REGID", deviceToken);
        } else {
            // Any other provider, the default included, keeps the token under deviceToken, which
            // lookupDeviceToken returns before it asks the server.
            saveSetting("deviceToken", deviceToken);
        }
        registerDeviceCallback(appId, customDeviceName, callback, autoStartPushService, provider, null);
    }

    @Override
    public void registerDeviceCallback(String appId, String customDeviceName, IAnPushRegistrationCallback callback, boolean autoStartPushService, String provider, String anId) {
        // Saved before the task is queued, so lookupRegistration and the push service find the app
        // key even while the registration is still running.
        saveSetting("APP_KEY", appId);
        // The task hands this flag on to requestAnId as its autoStart.
        executor.execute(new RegistrationTask(this, provider, callback, anId, appId, customDeviceName, autoStartPushService));
    }

    @Override
    @Deprecated
    public void registerDevice(String appId, String deviceToken, String customDeviceName, IAnPushCallback callback, boolean autoStartPushService, String provider) {
        // The old callback is adapted by registered: success reports (false, anId, null) and
        // failure reports (true, null, e).
        registerDeviceCallback(appId, deviceToken, customDeviceName, registered(callback), autoStartPushService, provider);
    }

    @Override
    @Deprecated
    public void registerDevice(String appId, String customDeviceName, IAnPushCallback callback, boolean autoStartPushService, String provider, String anId) {
        registerDeviceCallback(appId, customDeviceName, registered(callback), autoStartPushService, provider, anId);
    }

    /**
     * Returns null for a null callback so nothing is reported; otherwise it maps onSuccess and
     * onError onto register's error flag.
     */
    private static IAnPushRegistrationCallback registered(final IAnPushCallback callback) {
        return callback == null ? null : new IAnPushRegistrationCallback() {
            @Override
            public void onSuccess(String anId) {
                callback.register(false, anId, null);
            }

            @Override
            public void onError(ArrownockException e) {
                callback.register(true, null, e);
            }
        };
    }

    /** deviceIdType is a DeviceIdType ordinal (1 imei, 2 android_id, 4 serial); the device id is the token. */
    @Override
    public void registerAnId(final Context context, final String appId, final String senderId, final int deviceIdType, final String customDeviceName, final IAnPushRegisterAnIdCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Indexing values() with an unchecked int would throw
                    // ArrayIndexOutOfBoundsException, which the catch below does not take; this
                    // check turns 0, negatives and values past the last constant into an exception
                    // the callback receives.
                    if (deviceIdType <= 0 || deviceIdType >= DeviceIdType.values().length) {
                        throw new ArrownockException("Invalid device id type: " + deviceIdType, -1);
                    }
                    DeviceIdType type = DeviceIdType.values()[deviceIdType];
                    String deviceId = DeviceIdProvider.create(context, type).getDeviceId();
                    // An empty id is refused here rather than sent to the server as the token.
                    if (deviceId.isEmpty()) {
                        throw new ArrownockException("No device id of type " + type + " on this device.", -1);
                    }
                    // With a null senderId, any sender id saved earlier is kept.
                    if (senderId != null) {
                        saveSetting(AnPush.SENDER_ID, senderId);
                    }
                    saveSetting("APP_KEY", appId);
                    // The id type is remembered per app key, so two apps keys on one device can
                    // each use their own type.
                    saveSetting(DeviceIdProvider.TYPE_SETTING + appId, type.name());
                    // Sends the stored ANID, or null when none is stored or in the manifest, so an
                    // already registered device sends its current anId; autoStart is false, so no
                    // push service is started from here.
                    String anId = requestAnId(appId, deviceId, customDeviceName, false, "android-deviceid", getSettingOrDefault("ANID", null));
                    saveSetting("ANID", anId);
                    if (callback != null) {
                        callback.onSuccess(anId);
                    }
                } catch (ArrownockException e) {
                    // Only the checked exception reaches the callback; a runtime exception thrown
                    // by the provider ends the pooled task without any report.
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Asks the server for this device's anId. The server answers "RELOAD_DEVICE_TOKEN" when it no
     * longer knows the token; that is handed back as is. With autoStart (an arrownock device) the
     * push connection service is started once the anId is kept.
     */
    String requestAnId(String appKey, String token, String deviceName, boolean autoStart, String provider, String anId) throws ArrownockException {
        Map<String, String> ps = new HashMap<String, String>();
        ps.put("token", token);
        ps.put("provider", provider);
        ps.put("device_name", deviceName);
        ps.put("anid", anId);
        // A refused reply with any message other than the reload marker falls through to response
        // below, which throws 2116 with that message.
        JSONObject reply = parse(call(appKey, "v1/push/anid.json", "POST", ps));
        JSONObject meta = reply.optJSONObject("meta");
        // Checked before response, on meta.message whatever meta.code is, so the marker is
        // returned as a value and never becomes a 2116 failure.
        if (meta != null && "RELOAD_DEVICE_TOKEN".equals(meta.optString("message"))) {
            return "RELOAD_DEVICE_TOKEN";
        }
        // optString gives "" when the response has no anid, and that empty string is what gets
        // saved and returned.
        String arrownockId = response(reply).optString("anid");
        // TOKEN@appKey records the token this registration sent; getDeviceTokenFor reads it back.
        saveSetting("TOKEN@" + appKey, token);
        saveSetting("ANID", arrownockId);
        // Only PROVIDER_ARROWNOCK devices start the service here; GCM, MiPush and device-id
        // registrations never start it from this method.
        if (autoStart && PROVIDER_ARROWNOCK.equals(provider)) {
            // Sent as an AN.START intent, so PushService.onStartCommand dispatches it to its
            // connection thread.
            context.startService(new Intent(context, PushService.class).setAction("AN.START"));
        }
        return arrownockId;
    }

    /** The stored arrownock device token, else a new one from the server (kept); null if it gave none. */
    String lookupDeviceToken(String appKey, String anId) throws ArrownockException {
        // getSetting returns "" rather than null when nothing is stored, so checking for empty is
        // enough.
        String token = getSetting("deviceToken");
        if (!token.isEmpty()) {
            return token;
        }
        Map<String, String> ps = new HashMap<String, String>();
        ps.put("anid", anId);
        // optString with a null default makes a missing token come back as null instead of "", so
        // nothing is stored in that case.
        token = response(parse(call(appKey, "v1/push/registration.json", "POST", ps))).optString("token", null);
        if (token != null) {
            saveSetting("deviceToken", token);
        }
        return token;
    }

    /** Where the push connection for this anId goes (host and port of the push socket). */
    @Override
    public ServerEndpoint<String, Integer> lookupRegistration(String anId) throws ArrownockException {
        Map<String, String> ps = new HashMap<String, String>();
        ps.put("anid", anId);
        // The app key comes from settings, so a registration must have saved APP_KEY before this
        // runs.
        JSONObject r = response(parse(call(getSetting("APP_KEY"), "v1/push/registration.json", "GET", ps)));
        // An empty host or a port of 0 or less both mean no server: a reply of {"host":"h"} with
        // no port gives optInt 0 and fails with 3101.
        if (r.optString("host").isEmpty() || r.optInt("port") <= 0) {
            throw new ArrownockException("No push server for this device.", 3101);
        }
        return new ServerEndpoint<String, Integer>(r.optString("host"), r.optInt("port"));
    }

    /** MiPush's registration id once MiPushReceiver has it; a failed MiPush registration throws (2003). */
    String getMiPushRegId() throws ArrownockException {
        // MiPushReceiver stores either MIPUSH_REGID or MIPUSH_ERROR. An error wins over the id and
        // is cleared as it is read, so each failure is reported once.
        String error = getSetting("MIPUSH_ERROR");
        if (!error.isEmpty()) {
            clearSetting("MIPUSH_ERROR");
            throw new ArrownockException("MiPush registration failed: " + error, 2003);
        }
        // Returns "" while MiPush has not answered yet.
        return getSetting("MIPUSH_REGID");
    }

    static boolean isPlayServicesAvailable(PushManager client) {
        try {
            // Checks only that the package is installed, not its version or whether it is enabled;
            // getPackageInfo throws NameNotFoundException when the package is absent.
            client.context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Keeps the GCM registration id with the sender id it was issued for. */
    static void saveGcmRegistrationId(PushManager client, Context context, String registrationId) {
        client.saveSetting("GCM_REG_ID", registrationId);
        // The sender id is read through AnPush at the moment of saving, from the saved SENDER_ID
        // or else the manifest's meta-data.
        client.saveSetting("GCM_SENDER_ID", AnPush.getInstance(context).getSenderId());
    }

    // ---- mute and settings ----

    /** pushOn 0 mutes the device, anything else unmutes it. */
    @Override
    @Deprecated
    public void muteDevice(final String appId, final String anId, int pushOn, final IAnPushCallback callback) {
        // Muting goes to MuteTask. Unmuting runs setMuteInternal(false) through run, and its
        // outcome is mapped onto setMute's error flag.
        if (pushOn == 0) {
            executor.execute(new MuteTask(this, appId, anId, callback));
            return;
        }
        run(new Step() {
            @Override
            public void run() throws ArrownockException {
                setMuteInternal(PushManager.this, appId, anId, false);
            }
        }, callback == null ? null : new IAnPushSettingsCallback() {
            @Override
            public void onSuccess() {
                callback.setMute(false, null);
            }

            @Override
            public void onError(ArrownockException e) {
                callback.setMute(true, e);
            }
        });
    }

    /** realTimePermission 0 mutes the device (no real-time push), anything else unmutes it. */
    @Override
    public void muteSettings(final String appId, final String anId, int realTimePermission, IAnPushSettingsCallback callback) {
        if (realTimePermission == 0) {
            // As with muteDevice, only 0 goes to a dedicated task; every other value unmutes
            // through run with the caller's callback.
            executor.execute(new SettingsTask(this, appId, anId, callback));
            return;
        }
        run(new Step() {
            @Override
            public void run() throws ArrownockException {
                setMuteInternal(PushManager.this, appId, anId, false);
            }
        }, callback);
    }

    static void setMuteInternal(PushManager client, String appKey, String anId, boolean mute) throws ArrownockException {
        Map<String, String> ps = new HashMap<String, String>();
        ps.put("anid", anId);
        ps.put("mute", String.valueOf(mute));
        // response is called only for its check: a reply other than 200 throws before MUTE is
        // saved, so the local flag changes only after the server has accepted it.
        client.response(client.parse(client.call(appKey, "v1/push/mute.json", "POST", ps)));
        client.saveSetting("MUTE", String.valueOf(mute));
    }

    /** Mutes from startHour:startMinute to endHour:00 every day; a window of no length clears it. */
    static void scheduleMuteInternal(PushManager client, String appKey, String anId, int startHour, int startMinute, int endHour) throws ArrownockException {
        Map<String, String> ps = new HashMap<String, String>();
        ps.put("anid", anId);
        // Minutes of the day: a window from 22:30 to 7 sends start 1350 and end 420.
        ps.put("start", String.valueOf(startHour * 60 + startMinute));
        ps.put("end", String.valueOf(endHour * 60));
        JSONObject r = client.response(client.parse(client.call(appKey, "v1/push/mute.json", "POST", ps)));
        // The local SCHEDULED_MUTE comes from the server's answer, not from the values sent; with
        // both fields missing it becomes "-1--1".
        client.saveSetting("SCHEDULED_MUTE", r.optInt("schedule_start", -1) + "-" + r.optInt("schedule_end", -1));
    }

    @Override
    @Deprecated
    public void scheduleMute(String appId, String anId, int startMinuteOfDay, int endMinuteOfDay, int pushOn, IAnPushCallback callback) {
        // window drops the end's minutes, so an end of 450 (07:30) is sent as endHour 7 and the
        // window ends at 07:00.
        int[] w = window(startMinuteOfDay, endMinuteOfDay, pushOn);
        executor.execute(new ScheduledMuteTask(this, appId, anId, w[0], w[1], w[2], callback));
    }

    @Override
    @Deprecated
    public void scheduleMuteWithFlag(String appId, String anId, int startMinuteOfDay, int endMinuteOfDay, int pushOn, boolean isLocal, final IAnPushCallback callback) {
        // Non-local schedules go to the server. A local one is only saved on this device, and the
        // callback is still called on a pool thread with no error.
        if (!isLocal) {
            scheduleMute(appId, anId, startMinuteOfDay, endMinuteOfDay, pushOn, callback);
            return;
        }
        // Saved synchronously on the caller's thread before the callback is queued, so the window
        // is already in effect when the callback runs.
        saveLocalSchedule(startMinuteOfDay, endMinuteOfDay, pushOn);
        if (callback != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.setScheduledMute(false, null);
                }
            });
        }
    }

    @Override
    public void scheduleSettings(String appId, String anId, int startMinuteOfDay, int endMinuteOfDay, int pushOn, IAnPushSettingsCallback callback) {
        int[] w = window(startMinuteOfDay, endMinuteOfDay, pushOn);
        executor.execute(new ScheduledSettingsTask(this, appId, anId, w[0], w[1], w[2], callback));
    }

    @Override
    public void scheduleSettingsWithFlag(String appId, String anId, final int startMinuteOfDay, final int endMinuteOfDay, final int pushOn, boolean isLocal, IAnPushSettingsCallback callback) {
        if (!isLocal) {
            scheduleSettings(appId, anId, startMinuteOfDay, endMinuteOfDay, pushOn, callback);
            return;
        }
        // The local step cannot throw, so when a callback is given its onSuccess is always the one
        // called.
        run(new Step() {
            @Override
            public void run() {
                saveLocalSchedule(startMinuteOfDay, endMinuteOfDay, pushOn);
            }
        }, callback);
    }

    /** (startHour, startMinute, endHour) of a window; pushOn other than 0 means no muted window. */
    private static int[] window(int startMinuteOfDay, int endMinuteOfDay, int pushOn) {
        if (pushOn != 0) {
            // Start 0 and end 0 form the zero-length window, which clears the server's schedule.
            return new int[]{0, 0, 0};
        }
        return new int[]{startMinuteOfDay / 60, startMinuteOfDay % 60, endMinuteOfDay / 60};
    }

    /** A window kept on this device only: PushService delivers pushes inside it silently. */
    private void saveLocalSchedule(int startMinuteOfDay, int endMinuteOfDay, int pushOn) {
        // A zero-length window is cleared rather than stored, because isLocallyMuted would read
        // start == end as running past midnight and mute all day.
        if (pushOn != 0 || startMinuteOfDay == endMinuteOfDay) {
            clearSetting("SCHEDULED_MUTE_LOCAL");
        } else {
            saveSetting("SCHEDULED_MUTE_LOCAL", startMinuteOfDay + "-" + endMinuteOfDay);
        }
    }

    /** Whether minuteOfDay falls in the local muted window (which may run past midnight). */
    public boolean isLocallyMuted(int minuteOfDay) {
        // An absent setting reads as "", which splits into one part and so means not muted; a
        // negative minute adds another "-", as in "-5-10", so the split yields three parts and the
        // window is ignored.
        String[] w = getSetting("SCHEDULED_MUTE_LOCAL").split("-");
        if (w.length != 2) {
            return false;
        }
        int start = Integer.parseInt(w[0]);
        int end = Integer.parseInt(w[1]);
        // Example: 1320-420 (22:00 to 07:00) wraps, so 1400 and 60 are muted and 600 is not; in
        // 480-1020 the end minute 1020 itself is not muted.
        return start < end ? minuteOfDay >= start && minuteOfDay < end : minuteOfDay >= start || minuteOfDay < end;
    }

    @Override
    public void enableSettings(String appId, String anId, IAnPushSettingsCallback callback) {
        run(enabled(appId, anId, true), callback);
    }

    @Override
    public void disableSettings(String appId, String anId, IAnPushSettingsCallback callback) {
        run(enabled(appId, anId, false), callback);
    }

    @Override
    @Deprecated
    public void enableDevice(String appId, String anId, IAnPushCallback callback) {
        run(enabled(appId, anId, true), status(callback));
    }

    @Override
    @Deprecated
    public void disableDevice(String appId, String anId, IAnPushCallback callback) {
        run(enabled(appId, anId, false), status(callback));
    }

    /** Reads the device's settings from the server into the local settings (ENABLED, MUTE, SCHEDULED_MUTE). */
    @Override
    public void getSettings(final String appId, final String anId, IAnPushSettingsCallback callback) {
        run(new Step() {
            @Override
            public void run() throws ArrownockException {
                Map<String, String> ps = new HashMap<String, String>();
                ps.put("anid", anId);
                // The GET reply is stored the same way enable and disable store theirs, so all
                // three leave the same three settings behind.
                keepSettings(response(parse(call(appId, "v1/push/settings.json", "GET", ps))));
            }
        }, callback);
    }

    @Override
    @Deprecated
    public void subscribe(String appId, String anId, IAnPushCallback callback) {
        // subscribe only reads settings and reports the stored ENABLED value through status; it
        // sends no change to the server.
        getSettings(appId, anId, status(callback));
    }

    /**
     * Enable and disable both POST to settings.json and keep the settings the server returns, so
     * local ENABLED follows what the server reports rather than the value sent.
     */
    private Step enabled(final String appKey, final String anId, final boolean enabled) {
        return new Step() {
            @Override
            public void run() throws ArrownockException {
                Map<String, String> ps = new HashMap<String, String>();
                ps.put("anid", anId);
                ps.put("enabled", String.valueOf(enabled));
                keepSettings(response(parse(call(appKey, "v1/push/settings.json", "POST", ps))));
            }
        };
    }

    private void keepSettings(JSONObject settings) {
        // optBoolean gives false and optInt gives -1 for missing fields, so an empty response
        // stores ENABLED false, MUTE false and SCHEDULED_MUTE "-1--1".
        saveSetting("ENABLED", String.valueOf(settings.optBoolean("enabled")));
        saveSetting("MUTE", String.valueOf(settings.optBoolean("mute")));
        saveSetting("SCHEDULED_MUTE", settings.optInt("schedule_start", -1) + "-" + settings.optInt("schedule_end", -1));
    }

    /** Reports the device's enabled state, as the settings left it, to the older callback. */
    private IAnPushSettingsCallback status(final IAnPushCallback callback) {
        // Both outcomes report the stored ENABLED. On failure that is whatever the last successful
        // settings call left, or false when it was never stored.
        return callback == null ? null : new IAnPushSettingsCallback() {
            @Override
            public void onSuccess() {
                callback.statusChanged("true".equals(getSetting("ENABLED")), null);
            }

            @Override
            public void onError(ArrownockException e) {
                callback.statusChanged("true".equals(getSetting("ENABLED")), e);
            }
        };
    }

    /**
     * One unit of server work that may fail with the checked exception; run executes it on the
     * pool.
     */
    private interface Step {
        void run() throws ArrownockException;
    }

    /**
     * Calls exactly one of onSuccess or onError after the step, on the pool thread; a null
     * callback simply gets no report.
     */
    private void run(final Step step, final IAnPushSettingsCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    step.run();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (ArrownockException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    // ---- local settings ----

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void saveSetting(String key, String value) {
        // apply writes to disk asynchronously, but a read that follows in the same process already
        // sees the new value in memory.
        prefs(context).edit().putString(key, value).apply();
    }

    /** The saved value, else the manifest's meta-data of that name, else "". */
    @Override
    public String getSetting(String key) {
        return getSettingOrDefault(key, "");
    }

    /**
     * Lookup order: the stored preference, then the application's manifest meta-data through
     * String.valueOf (an integer entry becomes its decimal text), then defaultValue.
     */
    String getSettingOrDefault(String key, String defaultValue) {
        String value = prefs(context).getString(key, null);
        if (value == null) {
            try {
                // Runs on every miss, so a key that is never saved costs a PackageManager call on
                // each read.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.get(key) != null) {
                    value = String.valueOf(info.metaData.get(key));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no manifest entry
            }
        }
        return value != null ? value : defaultValue;
    }

    public void clearSetting(String key) {
        prefs(context).edit().remove(key).apply();
    }

    @Override
    public void clearSettings() {
        // Removes everything in the shared file, including APP_KEY, ANID and PushService's
        // SERVICE_ON; manifest meta-data still answers reads afterwards.
        prefs(context).edit().clear().apply();
    }

    /** The GCM registration id kept on this device, or "". */
    @Override
    public String getDeviceToken(Context context) {
        // Reads only GCM_REG_ID, from the given context's preferences; deviceToken and
        // MIPUSH_REGID are not consulted.
        String token = prefs(context).getString("GCM_REG_ID", null);
        return token == null ? "" : token;
    }

    /** The token the last registration under this app key sent, or null. */
    @Override
    public String getDeviceTokenFor(Context context, String appId) {
        return prefs(context).getString("TOKEN@" + appId, null);
    }

    // ---- server calls ----

    private String call(String appKey, String path, String method, Map<String, String> params) {
        // The server setting is read again on every call, so a change takes effect on the next
        // request.
        String server = getSetting(SERVER_SETTING);
        ApiRequester.Config config = new ApiRequester.Config(server.isEmpty() ? DEFAULT_SERVER : server, appKey, true);
        return ApiRequester.request(config, path, method, config, params);
    }

    private JSONObject parse(String body) throws ArrownockException {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            // A body that is not JSON fails with code -1 and carries the body in the message.
            throw new ArrownockException("Bad reply from push server: " + body, e, -1);
        }
    }

    /** The reply's "response" when meta.code is 200, else the failure it reports. */
    private JSONObject response(JSONObject reply) throws ArrownockException {
        JSONObject meta = reply.optJSONObject("meta");
        // A missing meta and a missing code both become -1.
        int code = meta == null ? -1 : meta.optInt("code", -1);
        if (code != 200) {
            String message = meta == null ? "Bad reply from push server." : meta.optString("message");
            // Any other code, for example 404 with the message "Not found", becomes 2116 with the
            // server's message (or "" when it has none); only -1 keeps -1.
            throw new ArrownockException(message, code == -1 ? -1 : 2116);
        }
        JSONObject response = reply.optJSONObject("response");
        return response == null ? new JSONObject() : response;
    }
}
