// Stand-in for the CameraView 1.x library (not served; the camera is a device, absent here): the largest video size to record.
package com.otaliastudios.cameraview;

public enum VideoQuality {
    MAX_720P, MAX_1080P
}
