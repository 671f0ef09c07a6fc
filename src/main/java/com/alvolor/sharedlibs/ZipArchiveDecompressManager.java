/*
 * Queues zip archives for decompression, keyed by archive path, and persists the queue through an
 * ObjectSerializer so that pending jobs can resume. decompress() records the job and at once runs
 * the decompressor on it. The decompressor reports back through the listener methods, which remove
 * the entry, may delete the archive, and start the next queued job. The queue is saved and
 * restored only once both a context and a serializer are set, in either order.
 */
package com.alvolor.sharedlibs;

import android.content.Context;

import com.alvolor.sharedlibs.utils.ObjectSerializer;

import java.io.File;
import java.util.HashMap;

            public class ZipArchiveDecompressManager implements ZipArchiveDecompressor.ZipArchiveDecompressorListener {

            private static ZipArchiveDecompressManager sharedInstance;

            /**
             * Set only by decompressNext and cleared when a job finishes, so decompressNext will
             * not start a second job while one is marked running; decompress() does not check it.
             */
            private boolean isBusy;
            private Context context;
            /**
             * Maps each archive path to a map of three strings: zipArchivePath, destinationPath
             * and deleteAfterDecompress ("true" or "false").
             */
            private HashMap queue;
            private ObjectSerializer serializer;
            private ZipArchiveDecompressor decompressor;

            public static ZipArchiveDecompressManager getSharedInstance() {
                if (sharedInstance == null) {
                    sharedInstance = new ZipArchiveDecompressManager();
                }

                return sharedInstance;
            }

            public ZipArchiveDecompressManager() {
                isBusy = false;
                context = null;
                serializer = null;
                decompressor = null;

                queue = new HashMap();

                decompressor = new ZipArchiveDecompressor();
                decompressor.listener = this;
            }

            //region Moving Members
            private boolean decompressNext() {
                if (isBusy) {
                    return false;
                }

                if (queue.size() < 1) {
                    return false;
                }

                isBusy = true;

                // HashMap iteration order is unspecified, so the next job is any remaining entry,
                // not the oldest.
                HashMap queued = (HashMap) queue.values().iterator().next();

                String from = (String) queued.get("zipArchivePath");
                String to = (String) queued.get("destinationPath");

                return decompressor.decompress(from, to);
            }

            private void deleteFile(String path) {
                File file = new File(path);
                file.delete();
            }

            private void enqueue(String zipArchivePath, String destinationPath, Boolean isDeleteAfterDecompressing) {
                // A path already queued is left as is: a second call keeps the first call's
                // destination and delete flag.
                if (!queue.containsKey(zipArchivePath)) {
                    HashMap newQueue = new HashMap();
                    newQueue.put("zipArchivePath", zipArchivePath);
                    newQueue.put("destinationPath", destinationPath);
                    // Stored as "true" or "false"; onDecompressFinished parses it back with
                    // Boolean.valueOf.
                    newQueue.put("deleteAfterDecompress", isDeleteAfterDecompressing.toString());
                    queue.put(zipArchivePath, newQueue);

                    saveQueue();
                }
            }

            /**
             * Runs on success and failure alike: for a.zip queued with flag "true", a.zip is
             * deleted, its entry removed and the queue saved, then decompressNext starts any other
             * entry. An unknown path returns early and leaves isBusy unchanged.
             */
            private void onDecompressFinished(String zipArchivePath) {
                HashMap queued = (HashMap) queue.get(zipArchivePath);
                if (queued == null) {
                    return;
                }

                Boolean isDeleteAfterDecompressing = Boolean.valueOf((String) queued.get("deleteAfterDecompress"));
                if (isDeleteAfterDecompressing) {
                    deleteFile(zipArchivePath);
                }

                queue.remove(zipArchivePath);
                saveQueue();

                isBusy = false;
                decompressNext();
            }

            private void loadQueue() {
                if (context == null) {
                    return;
                }

                if (serializer == null) {
                    return;
                }

                // Anything other than a non-empty HashMap whose first value is itself a HashMap is
                // ignored, and the in-memory queue stays as it was.
                Object deserialized = serializer.deserialize(context, "ZipArchiveDecompressManagerQueued.sav");
                if (deserialized == null) {
                    return;
                }

                if (!(deserialized instanceof HashMap)) {
                    return;
                }

                HashMap hashMap = (HashMap) deserialized;
                if (hashMap.size() < 1) {
                    return;
                }

                if (!(hashMap.values().iterator().next() instanceof HashMap)) {
                    return;
                }

                // The restored map replaces the current queue outright, then decompressNext is
                // asked to start a job.
                queue = hashMap;
                decompressNext();
            }

            private void saveQueue() {
                if (context == null) {
                    return;
                }

                if (serializer == null) {
                    return;
                }

                serializer.serialize(context, "ZipArchiveDecompressManagerQueued.sav", queue);
            }
            //endregion

            //region Decompressor Delegate Members
            @Override
            public void zipArchiveDecompressorDidDecompress(String zipArchivePath, String destinationPath) {
                onDecompressFinished(zipArchivePath);
            }

            @Override
            public void zipArchiveDecompressorDidFailToDecompress(String zipArchivePath, String destinationPath) {
                onDecompressFinished(zipArchivePath);
            }
            //endregion

            //region Exposed Members
            public void setSerializer(ObjectSerializer serializer) {
                this.serializer = serializer;
                loadQueue();
            }

            public void setContext(Context context) {
                this.context = context;
                loadQueue();
            }

            public boolean decompress(String zipArchivePath, String destinationPath, Boolean isDeleteAfterDecompressing) {
                enqueue(zipArchivePath, destinationPath, isDeleteAfterDecompressing);
                // The decompressor runs on the caller's thread and its listener callback finishes
                // the job, so the return value is this archive's result. Because
                // onDecompressFinished then calls decompressNext, the remaining queued jobs are
                // processed in a chain before this call returns.
                return decompressor.decompress(zipArchivePath, destinationPath);
            }
            //endregion

            }
