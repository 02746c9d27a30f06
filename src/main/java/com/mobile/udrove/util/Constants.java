/*
 * Holds shared photo-album constants: the album name, mutable file slots that stay null until
 * assigned, and accepted image extensions.
 */
package com.mobile.udrove.util;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * @description Represents Media/Photo Facilities in drove application
 */
public class Constants {

    public static final String PHOTO_ALBUM = "uDrove_Album";
    public static File ALBUM_PATH = null;
    public static File mediaFile = null;
    public static File mFileTemp = null;
    /**
     * Extensions are lowercase and have no leading dot, so callers must normalise a file's
     * extension the same way before comparing.
     */
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");

}
