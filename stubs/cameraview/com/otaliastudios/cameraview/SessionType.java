// Stand-in for the CameraView 1.x library (not served; the camera is a device, absent here): picture or video session.
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
