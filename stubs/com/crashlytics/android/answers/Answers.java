// Stand-in for the Answers kit, which no registry here serves.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
