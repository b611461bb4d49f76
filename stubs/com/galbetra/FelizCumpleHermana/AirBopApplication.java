// Stand-in for the base application class of a push-messaging service that can't be had here.
// It registers nothing and receives no messages; it only lets the application start.
package com.galbetra.FelizCumpleHermana;

import android.app.Application;

public class AirBopApplication extends Application {
}
