// Stand-in for the Wear OS data layer (play-services-wearable's node and message clients), which
// has no watch and no Play services here. Robolectric shadows of the clients that
// Wearable.getNodeClient/getMessageClient hand out in play-services-wearable 19.0.0 (their internal
// classes zzhb and zzgm): the connected watches are the ones a test gives it, and each message sent is
// recorded as "node path payload".
package com.bradevia.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

public final class Watches {
    /** The watches connected to the phone. */
    public static final List<Node> connected = new ArrayList<>();
    /** Messages sent, as "node path payload". */
    public static final List<String> sent = new ArrayList<>();

    private Watches() {}

    public static void connect(String id, String name) {
        connected.add(new Node() {
            @Override public String getId() { return id; }
            @Override public String getDisplayName() { return name; }
            @Override public boolean isNearby() { return true; }
        });
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzhb", isInAndroidSdk = false)
    public static class Nodes {
        @Resetter
        public static void reset() { connected.clear(); sent.clear(); }

        @Implementation
        protected Task<List<Node>> getConnectedNodes() { return Tasks.forResult(new ArrayList<>(connected)); }
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzgm", isInAndroidSdk = false)
    public static class Messages {
        @Implementation
        protected Task<Integer> sendMessage(String node, String path, byte[] data) {
            boolean known = connected.stream().anyMatch(n -> n.getId().equals(node));
            if (!known) return Tasks.forException(new IllegalStateException("Target node not connected: " + node));
            sent.add(node + " " + path + " " + new String(data, StandardCharsets.UTF_8));
            return Tasks.forResult(sent.size());
        }
    }
}
