/*
 * Connects Google Play Games Services to native code over JNI. init must run first: it stores the
 * activity in a weak reference and creates the achievements, leaderboards and snapshots clients,
 * and until then most calls return early or report failure. authenticate signs in, and on success
 * loads the player, fetches a server auth code and reports both through updatePlayerInfo; failures
 * go to updateAuthentication. openSavedGame reads a saved game, deferring the open while sign-in
 * runs, merging conflicts through nativeMergeConflict and delivering bytes through
 * nativeOnSnapshotLoaded. saveToCloud writes bytes and returns a request id that its later success
 * or failure callback carries back, while the static flags authenticated, authInProgress and
 * pendingSnapshotName coordinate these paths.
 */
package com.alvolor.shared.services;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class KaGooglePlayGame {

    public static final int REQ_LOGIN_CHECK = 1;
    public static final int REQ_REFRESH_AUTHCODE = 3;
    public static final int REQ_USER_LOGIN = 2;

    /**
     * A weak reference keeps the static field from holding the activity alive; callers re-read
     * get() each time and check for null or finishing before use.
     */
    private static WeakReference activityRef = new WeakReference(null);

    // Player ID 저장 (C++의 updatePlayerInfo로 전달)
    private static String playerId = null;
    /**
     * Filled together with playerId by loadCurrentPlayer only when the player result is valid;
     * otherwise both keep their earlier values, null at first, and are still sent to
     * updatePlayerInfo.
     */
    private static String playerDisplayName;

    /**
     * The three clients are created in init and stay null before it, which is why several methods
     * test them first.
     */
    static AchievementsClient achievementsClient;
    static LeaderboardsClient leaderboardsClient;
    static SnapshotsClient snapshotsClient;

    /**
     * Set true when sign-in starts and cleared first thing in its completion listener; it blocks a
     * second concurrent sign-in and makes openSnapshot defer instead of failing.
     */
    private static volatile boolean authInProgress = false;

    // 인증이 성공했음을 기억하는 플래그
    private static boolean authenticated = false;

    /**
     * Holds at most one deferred snapshot name, with the empty string meaning none; a newer
     * deferred open overwrites an older one, and authenticate consumes it when sign-in finishes.
     */
    private static volatile String pendingSnapshotName = "";

    /**
     * The SDK is initialized before the clients are requested from PlayGames.
     */
    public static void init(Activity activity) {
        activityRef = new WeakReference(activity);

        PlayGamesSdk.initialize(activity);

        achievementsClient = PlayGames.getAchievementsClient(activity);
        leaderboardsClient = PlayGames.getLeaderboardsClient(activity);
        snapshotsClient = PlayGames.getSnapshotsClient(activity);
    }

    static WeakReference getActivityRef() { return activityRef; }

    /**
     * Any result other than SUCCESS counts as unavailable; no resolution dialog is shown, so
     * authenticate simply returns.
     */
    private static boolean isPlayServicesAvailable() {
        Activity activity = (Activity) activityRef.get();
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) return false;
        return true;
    }

    // 업로드 유니크 ID 생성기
    private static int pendingUploadCount = 1;

    /**
     * Returns 0 without starting any work when there is no snapshots client or no sign-in;
     * otherwise it returns the new id at once, e.g. 1 on the first accepted call and 2 on the
     * next, and every outcome later reports that id once through nativeOnUploadSuccess or
     * nativeOnUploadFailed.
     */
    public static int saveToCloud(final String fileName, final byte[] data, final long playtime, final String description) {

        if (snapshotsClient == null || !authenticated) return 0;

        // 0 이면 무시, 1 이상만 유효
        final int requestId = pendingUploadCount++;

        // Passing true creates the snapshot if it does not exist yet, and the manual policy
        // returns conflicts to this code instead of resolving them automatically.
        snapshotsClient.open(fileName, true, SnapshotsClient.RESOLUTION_POLICY_MANUAL)
            .addOnSuccessListener(openDataOrConflict -> {

                // Built once so the same description and playtime go with both the plain commit
                // and the conflict resolution.
                com.google.android.gms.games.snapshot.SnapshotMetadataChange metadataChange =
                        new com.google.android.gms.games.snapshot.SnapshotMetadataChange.Builder()
                                .setDescription(description)
                                .setProgressValue(playtime)
                                .build();

                // [케이스 A] 충돌(Conflict)이 발생한 경우
                if (openDataOrConflict.isConflict()) {
                    // Writing this upload's bytes into the conflicting snapshot and resolving with
                    // its id makes the upload replace both competing versions; the other side of
                    // the conflict is not read.
                    SnapshotsClient.SnapshotConflict conflict = openDataOrConflict.getConflict();
                    Snapshot conflictingSnapshot = conflict.getConflictingSnapshot(); // 서버 버전

                    // 충돌 Snapshot 객체에 덮어쓸 데이터(data)를 주입
                    conflictingSnapshot.getSnapshotContents().writeBytes(data);

                    // The resolution carries this upload's description and playtime.
                    snapshotsClient.resolveConflict(conflict.getConflictId(),
                                    conflictingSnapshot.getMetadata().getSnapshotId(), metadataChange,
                                    conflictingSnapshot.getSnapshotContents())
                            .addOnSuccessListener(resolvedSnapshot -> {
                                // Another write raced in: this upload did not land.
                                if (resolvedSnapshot.isConflict()) {
                                    // Code 0 marks reasons produced here in Java rather than taken
                                    // from an exception, as with snapshot_data_null below.
                                    nativeOnUploadFailed(requestId, "snapshot_conflict", 0);
                                    return;
                                }
                                // resolveConflict has already written the contents, so the
                                // returned open snapshot is released with discardAndClose rather
                                // than committed again.
                                snapshotsClient.discardAndClose(resolvedSnapshot.getData());
                                Log.i("Cloud", "saveToCloud: conflict resolved and saved.");
                                nativeOnUploadSuccess(requestId);
                            })
                            .addOnFailureListener(e -> {
                                nativeOnUploadFailed(requestId, describeError(e), getErrorCode(e));
                            });

                } else {
                    // [케이스 B] 충돌 없음 -> 바로 저장
                    Snapshot snapshot = openDataOrConflict.getData();
                    if (snapshot != null) {
                        snapshot.getSnapshotContents().writeBytes(data);
                        // commitAndClose writes the new bytes and metadata and releases the
                        // snapshot in one step.
                        snapshotsClient.commitAndClose(snapshot, metadataChange)
                                .addOnSuccessListener(metadata -> {
                                    Log.i("Cloud", "saveToCloud: saved successfully.");
                                    nativeOnUploadSuccess(requestId);
                                })
                                .addOnFailureListener(e -> {
                                    nativeOnUploadFailed(requestId,describeError(e),getErrorCode(e));
                                });
                    } else {
                        nativeOnUploadFailed(requestId, "snapshot_data_null", 0);
                    }
                }
            })
            .addOnFailureListener(e -> {
                // Failures to open, such as a network error or a lost sign-in, report the same id
                // with the text and code from describeError and getErrorCode.
                nativeOnUploadFailed(requestId, describeError(e), getErrorCode(e));
            });

        // The id is returned before any listener runs, so native code must already know it when
        // the success or failure callback arrives.
        return requestId;
    }

    /**
     * Gives ApiException its status code, IllegalStateException -1 and any other exception -2.
     */
    private static int getErrorCode(Exception e) {
        if (e instanceof ApiException) {
            return ((ApiException) e).getStatusCode();
        }

        if (e instanceof IllegalStateException) {
            return -1;
        }

        return -2; // 그 외 일반적인 예외
    }

    /**
     * Builds a readable reason; e.g. an ApiException with status TIMEOUT and message m gives
     * "TIMEOUT(<code>): m", and an IOException with message disk gives "IOException: disk"; a null
     * message appears as the text null.
     */
    private static String describeError(Exception e) {
        String message = e.getMessage();

        if (e instanceof com.google.android.gms.common.api.ApiException) {
            int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
            String codeName;
            switch (statusCode) {
                case CommonStatusCodes.SIGN_IN_REQUIRED: codeName = "SIGN_IN_REQUIRED"; break;
                case CommonStatusCodes.NETWORK_ERROR: codeName = "NETWORK_ERROR"; break;
                case CommonStatusCodes.INTERNAL_ERROR: codeName = "INTERNAL_ERROR"; break;
                case CommonStatusCodes.DEVELOPER_ERROR: codeName = "DEVELOPER_ERROR"; break;
                case CommonStatusCodes.TIMEOUT: codeName = "TIMEOUT"; break;
                case CommonStatusCodes.CANCELED: codeName = "CANCELED"; break;
                // Snapshot codes are matched by their literal values; any unlisted status falls to
                // the default name ApiException.
                case 6000: codeName = "SNAPSHOT_NOT_FOUND"; break;
                case 6001: codeName = "SNAPSHOT_CREATION_FAILED"; break;
                case 6002: codeName = "SNAPSHOT_CONTENTS_UNAVAILABLE"; break;
                case 6003: codeName = "SNAPSHOT_COMMIT_FAILED"; break;
                case 6004: codeName = "SNAPSHOT_FOLDER_UNAVAILABLE"; break;
                case 6005: codeName = "SNAPSHOT_CONFLICT_MISSING"; break;
                case 6008: codeName = "SNAPSHOT_QUOTA_EXCEEDED"; break;  // 용량 초과
                default:   codeName = "ApiException"; break;
            }
            return codeName + "(" + statusCode + "): " + message;
        } else {
            return e.getClass().getSimpleName() + ": " + message;
        }
    }

    /**
     * Returns silently when the activity is gone, Play services are unavailable or a sign-in is
     * already running, so a caller waiting on updateAuthentication gets no answer in those cases.
     */
    public static void authenticate() {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // 1. 서비스 사용 가능 여부 1차 확인 (로컬 판단)
        if (!isPlayServicesAvailable()) {
            return;
        }

        // 이미 진행 중이면 중복요청 방지
        if (authInProgress) {
            return;
        }

        // Clearing the flag before signing in means saveToCloud returns 0 and openSnapshot defers
        // until the result is known, instead of relying on an earlier session.
        authenticated = false;
        authInProgress = true;

        GamesSignInClient signInClient = PlayGames.getGamesSignInClient(activity);

        // 2. 로그인 요청
        signInClient.signIn().addOnCompleteListener(task -> {
            boolean isAuthenticated = false;
            authInProgress = false;

            // getResult is only called on a successful task, since on a failed one it throws
            // instead of returning.
            AuthenticationResult authResult = task.isSuccessful() ? task.getResult() : null;

            if (task.isSuccessful() && authResult.isAuthenticated()) {
                isAuthenticated = true;
            }

            authenticated = isAuthenticated;

            // Success continues through loadCurrentPlayer, requestServerAuth and updatePlayerInfo,
            // while any deferred open starts alongside that chain.
            if (isAuthenticated) {
                loadCurrentPlayer();

                // The pending name is cleared before openSnapshot runs, so a later sign-in cannot
                // replay the same open.
                if (!pendingSnapshotName.isEmpty()) {
                    String fileName = pendingSnapshotName;
                    pendingSnapshotName = "";
                    Log.i("Cloud", "Auth succeeded. Retrying pending snapshot open. File=" + fileName);
                    openSnapshot(fileName);
                }
                return;
            }
            else {
                // Distinguishes a completed sign-in that is not authenticated (true) from a failed
                // task (false), passed as the second native argument.
                boolean successful = task.isSuccessful();

                // A deferred open can no longer proceed, so native code is told of its failure
                // once here.
                if (!pendingSnapshotName.isEmpty()) {
                    pendingSnapshotName = "";
                    nativeOnSnapshotOpenFailed();
                }

                updateAuthentication(authenticated, successful);
            }
        });
    }

    /**
     * Fire-and-forget: the returned result is ignored, and nothing happens before init.
     */
    public static void unlockAchievement(String achievementId) {
        if(achievementsClient== null) return;

        achievementsClient.unlock(achievementId);
    }
    public static void updateAchievement(String achievementId, int progress) {
        if(achievementsClient== null) return;

        // setSteps sends progress as an absolute step count rather than adding to the current one.
        achievementsClient.setSteps(achievementId, progress);
    }
    /**
     * The activity is looked up when the intent arrives rather than at call time, because it may
     * have been released by then.
     */
    public static void showAchievements()
    {
        achievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                Activity activity = (Activity) activityRef.get();
                if (activity != null) {
                    activity.startActivityForResult(intent, 9003);
                }
            }
        });
    }
    /**
     * Skips silently before init, so scores submitted then are not queued.
     */
    public static void submitScore(String leaderboardId, long score) {

        if (leaderboardsClient != null) {
            leaderboardsClient.submitScore(leaderboardId, score);
        }
    }
    /**
     * Like showAchievements, the activity is fetched only once the leaderboard intent is ready.
     */
    public static void showLeaderboard(String leaderboardId){
        leaderboardsClient.getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        Activity activity = (Activity)activityRef.get();
                        if(activity != null)
                            activity.startActivityForResult(intent, 9004);
                    }
                });

    }
    public static void resetAchievements() {
    }
    /**
     * Drops any earlier deferred name so this request replaces it; openSnapshot may store this
     * name again if sign-in is still running.
     */
    public static void openSavedGame(String fileName) {
        pendingSnapshotName = "";
        openSnapshot(fileName);
    }
    /**
     * Runs only while signed in; the player lookup's outcome does not stop the chain, since
     * requestServerAuth follows either way.
     */
    private static void loadCurrentPlayer() {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing() || !authenticated) {
            return;
        }

        PlayGames.getPlayersClient(activity).getCurrentPlayer()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Player player = task.getResult();
                        if (player != null && player.isDataValid()) {
                            playerId = player.getPlayerId();
                            playerDisplayName = player.getDisplayName();
                            Log.i("Cloud", "GP Player: ID=" + playerId + ", Name=" + playerDisplayName);
                        }
                    }
                    // whether getCurrentPlayer succeeded or not, try to fetch server auth code.
                    requestServerAuth();
                });
    }
    /**
     * Passing false does not force a refresh token; a non-empty code goes to updatePlayerInfo,
     * while a null or empty code or a failed task reports updateAuthentication with the current
     * flag and false.
     */
    private static void requestServerAuth() {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing() || !authenticated) {
            return;
        }

        PlayGames.getGamesSignInClient(activity)
                .requestServerSideAccess("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", false)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String serverAuthCode = task.getResult();
                        if (serverAuthCode != null && !serverAuthCode.isEmpty()) {
                            updatePlayerInfo(authenticated, playerId, playerDisplayName,
                                    serverAuthCode);
                        } else {
                            updateAuthentication(authenticated, false);
                        }
                    } else {
                        updateAuthentication(authenticated, false);
                    }
                });
    }
    /**
     * Answers nativeOnAuthTokenFetched once on every path, with an empty string for a missing
     * activity, a failed task or a null token; unlike requestServerAuth it does not check the
     * authenticated flag and passes an empty code through unchanged.
     */
    public static void requestServerSideAccess() {
        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            nativeOnAuthTokenFetched("");
            return;
        }

        PlayGames.getGamesSignInClient(activity)
            .requestServerSideAccess("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", false)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    if (token != null) {
                        Log.i("Cloud", "Auth Token Fetched: Success");
                        nativeOnAuthTokenFetched(token);
                    } else {
                        Log.i("Cloud", "Auth Token Fetched: Null");
                        nativeOnAuthTokenFetched("");
                    }
                } else {
                    nativeOnAuthTokenFetched("");
                }
            });
    }
    /**
     * Without a client or sign-in, the open is deferred only while a sign-in is running; otherwise
     * it fails at once.
     */
    private static void openSnapshot(String name) {
        if ((snapshotsClient == null || !authenticated)) {
            if (authInProgress) {
                Log.i("Cloud", "Snapshot open deferred: auth in progress. File=" + name);
                pendingSnapshotName = name;
                return;
            }

            nativeOnSnapshotOpenFailed();
            return;
        }

        try {
            snapshotsClient.open(name, true, SnapshotsClient.RESOLUTION_POLICY_MANUAL)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            SnapshotsClient.DataOrConflict<Snapshot> resultOrConflict = task.getResult();

                            // A conflict goes to the merge path, which ends by reading the merged
                            // snapshot or reporting failure.
                            if (resultOrConflict.isConflict()) {
                                resolveSnapshotConflict(resultOrConflict.getConflict());
                            } else {
                                Log.i("Cloud", "Snapshot opened successfully.");
                                readSnapshot(resultOrConflict.getData());
                            }
                        } else {
                            Exception e = task.getException();

                            if (e instanceof ApiException) {
                                int statusCode = ((ApiException) e).getStatusCode();
                                // A lost sign-in marks the state signed out and starts signing in
                                // again, but this open still fails and its name is not queued, so
                                // the caller has to open again.
                                if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
                                    authenticated = false;
                                    authenticate();
                                }
                            }
                            nativeOnSnapshotOpenFailed();
                        }
                    });
        } catch(IllegalStateException e){
            nativeOnSnapshotOpenFailed();
        }
    }

    /**
     * The saved game's name goes to native code as the first argument. The snapshot is closed in
     * finally whether or not reading succeeded.
     */
    private static void readSnapshot(Snapshot snapshot) {
        try {
            byte[] data = snapshot.getSnapshotContents().readFully();
            String fileName = snapshot.getMetadata().getUniqueName();

            nativeOnSnapshotLoaded(fileName, data);
        } catch (IOException e) {
            nativeOnSnapshotOpenFailed();
        } finally {
            snapshotsClient.discardAndClose(snapshot);
        }
    }

    // C++과 통신할 Native 메서드 (JNI)
    private static native byte[] nativeMergeConflict(byte[] oldData, byte[] newData);
    /**
     * Its second argument is task.isSuccessful() when sent from authenticate and false when sent
     * from requestServerAuth.
     */
    private static native void updateAuthentication(boolean isAuthenticated, boolean forceEnd);
    /**
     * Called only after a non-empty server auth code arrives, carrying the player fields from
     * loadCurrentPlayer.
     */
    private static native void updatePlayerInfo(boolean isAuthenticated, String playerId, String playerName, String serverAuthToken);
    private static native void nativeOnSnapshotLoaded(String fileName, byte[] data);
    private static native void nativeOnAuthTokenFetched(String token);

    public static native void nativeOnSnapshotOpenFailed();

    private static native void nativeOnUploadSuccess(int requestId);


    private static native void nativeOnUploadFailed(int requestId, String reason, int errCode);

    /**
     * Reads both versions, releases the server copy, merges the bytes in native code, writes the
     * merged result into the local snapshot and resolves with it. If the resolution yields a new
     * conflict the method runs again; otherwise the merged snapshot is read and delivered through
     * readSnapshot.
     */
    private static void resolveSnapshotConflict(
            SnapshotsClient.SnapshotConflict conflict) {
        // 여기서는 '기기 데이터 승리', '서버 데이터 승리' 둘 다 아님.
        // 충돌 난 두 데이터를 C++(Native)로 넘겨서 합성합니다.

        Snapshot localSnap = conflict.getSnapshot();
        // The server snapshot is the conflicting one, and the local snapshot is the one
        // resolveConflict receives.
        Snapshot serverSnap = conflict.getConflictingSnapshot();

        try {
            // 1. 두 스냅샷 데이터 읽기
            byte[] localData = localSnap.getSnapshotContents().readFully();
            byte[] serverData = serverSnap.getSnapshotContents().readFully();


            // 서버 스냅샷 리소스 해제
            snapshotsClient.discardAndClose(serverSnap);

            // 로컬과 서버 데이터 합성
            byte[] mergedData = nativeMergeConflict(localData, serverData);

            // A null merge result means native code produced nothing, so the server's bytes are
            // kept; e.g. if the merge cannot be done, the device ends up with the server version.
            if (mergedData == null) {
                mergedData = serverData;
            }

            // 새롭게 머지된 데이터로 로컬 업데이트
            localSnap.getSnapshotContents().writeBytes(mergedData);
            // 메타 정보 추출은 스킵, 값 세팅만하고 버림.
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setDescription("Merged Save")
                    .build();

            // 머지된 스냅샷으로 충돌 해결
            snapshotsClient.resolveConflict(conflict.getConflictId(), localSnap)
                    .addOnSuccessListener(result -> {
                        // A further conflict starts another merge round inside a new listener
                        // callback, so repeated conflicts do not deepen the call stack.
                        if (result.isConflict()) {
                            resolveSnapshotConflict(result.getConflict());
                        } else {
                            readSnapshot(result.getData());
                        }
                    })
                    .addOnFailureListener(e -> {
                        nativeOnSnapshotOpenFailed();
                    });

        } catch (IOException e) {
            // The IOException can come only from either readFully call, which both happen before
            // the server copy is released, so both snapshots are still open here.
            snapshotsClient.discardAndClose(localSnap);
            snapshotsClient.discardAndClose(serverSnap);

            nativeOnSnapshotOpenFailed();
        }
    }
}
