package me.lorvivia.look;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera device on top of Robolectric's ShadowCamera: a back camera
 * offers torch mode, and the camera opened last is kept so that frames can be delivered to it.
 */
@Implements(Camera.class)
public class ShadowTorchCamera extends ShadowCamera {
    static volatile Camera opened;

    @Implementation
    protected static Camera open(int id) {
        Camera camera = ShadowCamera.open(id);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            ShadowParameters parameters = Shadow.extract(camera.getParameters());
            parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        }
        opened = camera;
        return camera;
    }
}
