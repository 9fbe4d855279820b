// Stand-in for the push service SDK's Application base class, which can't be had here.
// The app calls no push API, so a plain Application is all it needs.
package com.cyvivan.bolaaremusic.app;

public class AirBopApplication extends android.app.Application {
}
