/*
 * Stand-in for the GeneratedPluginRegistrant that Flutter's tool writes for an app; this app
 * registers no plugins.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
