package net.ixletro.android.tasker;

/** The camera proxy used when root is preferred; it takes the picture as CameraProxy does. */
public class CameraProxyDiscrete extends CameraProxy {
}
