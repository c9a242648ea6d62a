// Stand-in for SmartMediaPicker's MediaPickerEnum (me.bzcoder.mediapicker).
package me.bzcoder.mediapicker.config;

public enum MediaPickerEnum {
    CAMERA,
    PHOTO_PICKER
}
