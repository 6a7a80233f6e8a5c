package com.dorrevex.internals;

import android.content.Context;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.push.IAnPushCallback;
import com.dorrevex.push.IAnPushRegisterAnIdCallback;
import com.dorrevex.push.IAnPushRegistrationCallback;
import com.dorrevex.push.IAnPushSettingsCallback;

/**
 * Definition of Arrownock Push API.
 *
 */
public interface AnPushApi {
    
    /**
     * Lookup a registered device using anId.
     *
     * @param anId Arrownock internal specified identification
     * @return Response of the API.
     * @throws ArrownockException If the lookup failed.
     */
    ServerEndpoint<String, Integer> lookupRegistration(String anId) throws ArrownockException;
    
    /**
     * Register new account if not and turn on the push for registered device.<br>
     * Callback triggers upon finished.
     *
     * @param appId the Application Id this device token belongs.
     * @param deviceToken The device token to be registered.
     * @param customDeviceName The device name appears on web portal if need.
     * @param callback Callback triggers with registration status of the API.
     * @param autoStartPushService Whether to auto start push service.
     * @param provider Valid push provider like "android-gcm".
     */
    @Deprecated
    void registerDevice(String appId, String deviceToken, String customDeviceName, IAnPushCallback callback, boolean autoStartPushService, String provider);
    
    /**
     * Register new account if not and turn on the push for registered device.<br>
     * Callback triggers upon finished.
     *
     * @param appId the Application Id this device token belongs.
     * @param customDeviceName The device name appears on web portal if need.
     * @param callback Callback triggers with registration status of the API.
     * @param autoStartPushService Whether to auto start push service.
     * @param provider Valid push provider like "android-gcm".
     * @param anId Arrownock internal specified identification
     */
    @Deprecated
    void registerDevice(String appId, String customDeviceName, IAnPushCallback callback, boolean autoStartPushService, String provider, String anId);
    
    /**
     * Register new account if not and turn on the push for registered device.<br>
     * Callback triggers upon finished.
     *
     * @param appId the Application Id this device token belongs.
     * @param deviceToken The device token to be registered.
     * @param customDeviceName The device name appears on web portal if need.
     * @param callback Callback triggers with registration status of the API.
     * @param autoStartPushService Whether to auto start push service.
     * @param provider Valid push provider like "android-gcm".
     */
    void registerDeviceCallback(String appId, String deviceToken, String customDeviceName, IAnPushRegistrationCallback callback, boolean autoStartPushService, String provider);

    /**
     * Register new account if not and turn on the push for registered device.<br>
     * Callback triggers upon finished.
     *
     * @param appId the Application Id this device token belongs.
     * @param customDeviceName The device name appears on web portal if need.
     * @param callback Callback triggers with registration status of the API.
     * @param autoStartPushService Whether to auto start push service.
     * @param provider Valid push provider like "android-gcm".
     * @param anId Arrownock internal specified identification
     */
    void registerDeviceCallback(String appId, String customDeviceName, IAnPushRegistrationCallback callback, boolean autoStartPushService, String provider, String anId);
        
    /**
     * Register the device and trigger callback with its anId.
     *
     * @param context {@link android.content.Context}
     * @param appId the Application Id this device token belongs.
     * @param senderId Push platform sender id.
     * @param deviceIdType Specify the type of Id used for generating anId.
     * @param customDeviceName The device name appears on web portal if need.
     * @param callback Callback triggers with registration status of the API.
     */
    void registerAnId(Context context, String appId, String senderId, int deviceIdType, String customDeviceName, IAnPushRegisterAnIdCallback callback);

    /**
     * Mute push for the specified device.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param pushOn Mute or unmute this device's notification.
     * @param callback Callback triggers with status of the API.
     */
    @Deprecated
    void muteDevice(String appId, String anId, int pushOn, IAnPushCallback callback);
    
    /**
     * Setup push with real time permission for the specified device.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param realTimePermission Enable realtime permission or disable.
     * @param callback Callback triggers with status of the API.
     */
    void muteSettings(String appId, String anId, int realTimePermission, IAnPushSettingsCallback callback);
    
    /**
     * Turn on push service for the specified device.<br>
     * Callback will be used after the specified device operation finished.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param callback Callback triggers with status of the API.
     */
    @Deprecated
    void enableDevice(String appId, String anId, IAnPushCallback callback);

    /**
     * Turn on push service for the specified device.<br>
     * Callback will be used after the specified device operation finished.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param callback Callback triggers with status of the API.
     */
    void enableSettings(String appId, String anId, IAnPushSettingsCallback callback);

    /**
     * Get device information.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param callback Callback triggers with status of the API.
     */
    @Deprecated
    void subscribe(String appId, String anId, IAnPushCallback callback);

    /**
     * Get device information.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param callback Callback triggers with status of the API.
     */
    void getSettings(String appId, String anId, IAnPushSettingsCallback callback);

    /**
     * Disable a specified device.<br>
     * Callback triggers upon finished.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param callback Callback triggers with status of the API.
     */
    @Deprecated
    void disableDevice(String appId, String anId, IAnPushCallback callback);

    /**
     * Disable a specified device.<br>
     * Callback triggers upon finished.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param callback Callback triggers with status of the API.
     */
    void disableSettings(String appId, String anId, IAnPushSettingsCallback callback);

    /**
     * Update scheduled notification receiving permission for the specified device.<br>
     * Callback triggers upon finished.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param startMinuteOfDay The time of day to start to mute device.
     * @param endMinuteOfDay The time of day to terminate muting the device.
     * @param pushOn Mute or unmute this device's notification.
     * @param callback Callback triggers with status of the API.
     */
    @Deprecated
    void scheduleMute(String appId, String anId, int startMinuteOfDay, int endMinuteOfDay, int pushOn, IAnPushCallback callback);

    /**
     * Update scheduled notification receiving permission for the specified device.<br>
     * Callback triggers upon finished.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param startMinuteOfDay The time of day to start to mute device.
     * @param endMinuteOfDay The time of day to terminate muting the device.
     * @param pushOn Mute or unmute this device's notification.
     * @param isLocal Only apply settings in local.
     * @param callback Callback triggers with status of the API.
     */
    @Deprecated
    void scheduleMuteWithFlag(String appId, String anId, int startMinuteOfDay, int endMinuteOfDay, int pushOn, boolean isLocal, IAnPushCallback callback);

    /**
     * Update scheduled notification receiving permission for the specified device.<br>
     * Callback triggers upon finished.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param startMinuteOfDay The time of day to start to mute device.
     * @param endMinuteOfDay The time of day to terminate muting the device.
     * @param pushOn Mute or unmute this device's notification.
     * @param callback Callback triggers with status of the API.
     */
    void scheduleSettings(String appId, String anId, int startMinuteOfDay, int endMinuteOfDay, int pushOn, IAnPushSettingsCallback callback);

    /**
     * Update scheduled notification receiving permission for the specified device.<br>
     * Callback triggers upon finished.
     * 
     * @param appId the Application Id this device token belongs.
     * @param anId Arrownock internal specified identification or device token.
     * @param startMinuteOfDay The time of day to start to mute device.
     * @param endMinuteOfDay The time of day to terminate muting the device.
     * @param pushOn Mute or unmute this device's notification.
     * @param isLocal Only apply settings in local.
     * @param callback Callback triggers with status of the API.
     */
    void scheduleSettingsWithFlag(String appId, String anId, int startMinuteOfDay, int endMinuteOfDay, int pushOn, boolean isLocal, IAnPushSettingsCallback callback);


    /**
     * Save String value to local device setting.<br>
     *
     * @param key Name of the value.
     * @param value Data to save in String format.
     */
    void saveSetting(String key, String value);
    
    /**
     * Get String value from local device setting.<br>
     *
     * @param key Name of value saved before.
     * @return String type data saved with appointed key.
     */
    String getSetting(String key);
    
    /**
     * Clear settings.
     */
    void clearSettings();
    
    /**
     * Get current device's registration id.
     *
     * @return Current device's registration id
     */
    String getDeviceToken(Context context);
    
    /**
     * Get the device token stored for the given application.
     *
     * @return The stored device token.
     */
    String getDeviceTokenFor(Context context, String appId);
        
}
