/*
 * Declares six string constants, each a key qualified by the photo detail package name, for a
 * photo, user info, attachment, notification record, and photo width and height, so both the code
 * that stores these values and the code that reads them use identical names.
 */
package com.calbevo.lib.activity.detail.photo;

/**
  * photo view 관련 인터페이스 : key
  */
public interface PhotoViewInterface {

  public static final String KEY_PHOTO = "com.calbevo.lib.activity.detail.photo.image"; 
  public static final String KEY_USER_INFO = "com.calbevo.lib.activity.detail.photo.user_info";
  public static final String KEY_PHOTO_ATTACHMENT = "com.calbevo.lib.activity.detail.photo.attachment";
  public static final String KEY_NOTIFICATION_RECORD = "com.calbevo.lib.activity.detail.photo.notification";
  public static final String KEY_PHOTO_WIDTH = "com.calbevo.lib.activity.detail.photo.image.width";
  public static final String KEY_PHOTO_HEIGHT = "com.calbevo.lib.activity.detail.photo.image.height";

}
