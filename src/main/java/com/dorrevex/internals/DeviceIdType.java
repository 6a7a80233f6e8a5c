/*
 * Package-private set of device identifier kinds, starting with a placeholder entry.
 */
package com.dorrevex.internals;

enum DeviceIdType {
    placeholder, imei, android_id, none, serial
}
