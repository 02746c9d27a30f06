package com.mobile.udrove.model;

/**
 * Image data of the preview screen; only used as a field type.
 */
public class ImageData {
}
