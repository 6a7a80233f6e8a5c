// Stand-in for imagepicker (com.lzy.imagepicker): the crop frame's shape (the app sets RECTANGLE; cropping itself is not offered).
package com.lzy.imagepicker.view;

public class CropImageView {

    public enum Style {
        RECTANGLE, CIRCLE
    }
}
