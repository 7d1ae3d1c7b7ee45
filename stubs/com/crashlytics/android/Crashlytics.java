// Stand-in for the Crashlytics kit, which no registry here serves.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
