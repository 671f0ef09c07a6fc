// Stand-in for Play Games Services v2 (not served): a saved game's name, description and the
// version it was read at.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String uniqueName;
    private final String description;
    private final long version;

    public SnapshotMetadata(String uniqueName, String description, long version) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.version = version;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getSnapshotId() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getVersion() {
        return version;
    }
}
