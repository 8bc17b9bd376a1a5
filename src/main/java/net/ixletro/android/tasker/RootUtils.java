package net.ixletro.android.tasker;

/** Another name for RootChecker. */
public class RootUtils extends RootChecker {
}
