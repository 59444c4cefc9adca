// Stand-in for the CameraView 1.x library (not served; the camera is a device, absent here): which camera to open.
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
