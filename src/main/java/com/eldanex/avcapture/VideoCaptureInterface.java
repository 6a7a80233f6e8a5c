package com.eldanex.avcapture;

/**
 * The camera capture of the anchor uplink. ParamUtil keeps the capture in use and the cameras
 * found; nothing in the app calls a capture member yet.
 */
public interface VideoCaptureInterface {

    /** One camera of the device. */
    class CameraDeviceInfo {
    }
}
