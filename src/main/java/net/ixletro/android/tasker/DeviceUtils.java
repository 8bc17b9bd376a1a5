package net.ixletro.android.tasker;

/** Another name for RootChecker. */
public class DeviceUtils extends RootChecker {
}
