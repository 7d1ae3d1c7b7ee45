// Stand-in for Fabric, which no registry here serves: the members this project calls. Starting it
// only logs, under the tag "Fabric", the kits and the debuggable flag it was built with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private final List<String> kits;
    private final boolean debuggable;

    private Fabric(List<String> kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        Log.i("Fabric", "Fabric started with kits " + fabric.kits + ", debuggable: " + fabric.debuggable);
        return fabric;
    }

    public static class Builder {
        private final List<String> kits = new ArrayList<>();
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            for (Kit kit : kits) {
                this.kits.add(kit.getClass().getSimpleName());
            }
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
