// Stand-in for the Crashlytics crash-reporting kit (no registry serves it): a kit object that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
