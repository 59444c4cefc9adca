// Stand-in for the CameraView 1.x library (not served; the camera is a device, absent here): the error a CameraListener is told of.
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    public CameraException(String message) {
        super(message);
    }
}
