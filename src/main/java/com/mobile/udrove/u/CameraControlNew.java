package com.mobile.udrove.u;

import com.mobile.udrove.scan.CropActivity;

/**
 * The DVIR defect's camera: the photo screen, started with no extras, so it takes a new photo
 * into the picture folder and returns RESULT_OK with "filename", or RESULT_CANCELED.
 */
public class CameraControlNew extends CropActivity {
}
