// Stand-in for imagepicker (com.lzy.imagepicker): one picked image, passed between screens in intents.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {

    /** Absolute path of the local image file. */
    public String path;
}
