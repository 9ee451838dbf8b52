/*
 * Stand-in for the Crashlytics crash reporting kit, which no registry serves. It is not rebuilt:
 * it only lets MyNotesApplication hand a kit to Fabric.with and run on. Nothing is reported.
 */
package com.crashlytics.android;

public class Crashlytics {
}
