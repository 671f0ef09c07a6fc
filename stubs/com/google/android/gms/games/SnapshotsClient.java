// Stand-in for Play Games Services v2 (not served): saved games kept in the app's files
// (files/snapshots/<name>, description and version in preferences). A commit of a copy opened
// before another commit landed is kept as a conflict, which the next open reports until resolved.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MANUAL = -1;
    static final int SNAPSHOT_NOT_FOUND = 6000;
    static final int SNAPSHOT_COMMIT_FAILED = 6003;
    static final int SNAPSHOT_CONFLICT_MISSING = 6005;

    /** Commits that lost a race, by conflict id, until resolved. */
    private static final Map<String, Snapshot> conflicts = new LinkedHashMap<>();

    private final File folder;
    private final SharedPreferences prefs;

    SnapshotsClient(Context context) {
        folder = new File(context.getFilesDir(), "snapshots");
        prefs = context.getSharedPreferences("playgames_snapshots", Context.MODE_PRIVATE);
    }

    /**
     * The conflictPolicy argument is ignored: a pending conflict is always handed back to the
     * caller, as under RESOLUTION_POLICY_MANUAL, whereas the service resolves it on its own under
     * the other policies.
     */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        if (!GamesSignInClient.signedIn) return GamesSignInClient.signInRequired();
        synchronized (conflicts) {
            if (!createIfNotFound && !new File(folder, fileName).exists()) {
                return Tasks.forException(new ApiException(new Status(SNAPSHOT_NOT_FOUND)));
            }
            return Tasks.forResult(openLocked(fileName));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (conflicts) {
            SnapshotMetadata metadata = snapshot.getMetadata();
            String name = metadata.getUniqueName();
            if (metadata.getVersion() != prefs.getLong("version:" + name, 0)) {
                conflicts.put(UUID.randomUUID().toString(), new Snapshot(
                        new SnapshotMetadata(name, describe(change, metadata), metadata.getVersion()),
                        snapshot.getSnapshotContents()));
                return Tasks.forResult(metadata);
            }
            return write(name, snapshot.getSnapshotContents(), describe(change, metadata));
        }
    }

    /**
     * The snapshot argument is ignored and nothing is released, because this stub holds no open
     * copy; bytes written to it are simply dropped, as discarding does in the service.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        return resolveConflict(conflictId, snapshot.getMetadata().getSnapshotId(), null,
                snapshot.getSnapshotContents(), snapshot.getMetadata());
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId,
            SnapshotMetadataChange change, SnapshotContents contents) {
        return resolveConflict(conflictId, snapshotId, change, contents, null);
    }

    private Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId,
            SnapshotMetadataChange change, SnapshotContents contents, SnapshotMetadata metadata) {
        synchronized (conflicts) {
            if (conflicts.remove(conflictId) == null) {
                return Tasks.forException(new ApiException(new Status(SNAPSHOT_CONFLICT_MISSING)));
            }
            String description = describe(change, metadata != null ? metadata : read(snapshotId).getMetadata());
            Task<SnapshotMetadata> written = write(snapshotId, contents, description);
            if (!written.isSuccessful()) return Tasks.forException(written.getException());
            // A further conflict on the same game is reported at once.
            return Tasks.forResult(openLocked(snapshotId));
        }
    }

    private DataOrConflict<Snapshot> openLocked(String name) {
        for (Map.Entry<String, Snapshot> entry : conflicts.entrySet()) {
            if (entry.getValue().getMetadata().getUniqueName().equals(name)) {
                return new DataOrConflict<>(null,
                        new SnapshotConflict(entry.getKey(), entry.getValue(), read(name)));
            }
        }
        return new DataOrConflict<>(read(name), null);
    }

    private Snapshot read(String name) {
        File file = new File(folder, name);
        byte[] data = new byte[0];
        try {
            if (file.exists()) data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            data = new byte[0];
        }
        SnapshotContents contents = new SnapshotContents();
        contents.writeBytes(data);
        return new Snapshot(new SnapshotMetadata(name, prefs.getString("description:" + name, ""),
                prefs.getLong("version:" + name, 0)), contents);
    }

    private Task<SnapshotMetadata> write(String name, SnapshotContents contents, String description) {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(contents.readFully());
        } catch (IOException e) {
            return Tasks.forException(new ApiException(new Status(SNAPSHOT_COMMIT_FAILED, e.getMessage())));
        }
        long version = prefs.getLong("version:" + name, 0) + 1;
        prefs.edit().putLong("version:" + name, version).putString("description:" + name, description).commit();
        return Tasks.forResult(new SnapshotMetadata(name, description, version));
    }

    /**
     * Only the description is carried over; a progress value set on the change is dropped here,
     * while the service stores it with the saved game.
     */
    private static String describe(SnapshotMetadataChange change, SnapshotMetadata metadata) {
        return change != null && change.getDescription() != null ? change.getDescription() : metadata.getDescription();
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        /** The copy whose commit lost the race. */
        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** The copy the service holds. */
        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
