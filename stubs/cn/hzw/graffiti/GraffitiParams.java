package cn.hzw.graffiti;

import java.io.Serializable;

/**
 * Stand-in for the Graffiti library's parameters (the library is not served): what
 * DrawingBoardPlugin hands to the drawing board in the extra "key_graffiti_params".
 */
public class GraffitiParams implements Serializable {

    /** Title shown on the board. */
    public String mTitle;
    /** Path of the image to draw on. */
    public String mImagePath;
}
