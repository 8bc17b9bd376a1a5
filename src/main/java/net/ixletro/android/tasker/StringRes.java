package net.ixletro.android.tasker;

/** Another name of ResourceStrings. */
public class StringRes extends ResourceStrings {
}
