/*
 * Runs queued chat attachment uploads one at a time on a single worker thread inside a foreground
 * service. The static helpers enqueue, resumePendingUploads and cancelUpload write to
 * GxChatUploadJobStore and then start the service, and onStartCommand handles cancel requests and
 * starts the worker loop. The loop takes the next runnable job from the store and uploads its URIs
 * through GxChatRepository. It records running, progress, retry, success, failure or cancellation
 * back in the store. After each state change the job is read again from the store, broadcast
 * inside the app package and shown in one notification whose id also carries the foreground state.
 */
package com.fennora.android.gxchat.upload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fennora.android.gxchat.api.GxChatRepository;
import com.fennora.android.gxchat.model.GxChatAttachment;
import com.fennora.android.gxchat.model.GxChatUploadResult;
import com.fennora.android.gxchat.push.GxChatNotificationCenter;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GxChatUploadForegroundService extends Service {

    /**
     * Action of the in-package broadcast that broadcastJob sends after each job state change. The
     * EXTRA_ keys below name its payload, and EXTRA_JOB_ID is also read from ACTION_CANCEL
     * intents.
     */
    public static final String ACTION_UPLOAD_EVENT = "com.fennora.android.gxchat.upload.EVENT";

    public static final String EXTRA_JOB_ID = "gxchat_upload_job_id";
    public static final String EXTRA_STATUS = "gxchat_upload_status";
    public static final String EXTRA_PROGRESS_PERCENT = "gxchat_upload_progress_percent";
    public static final String EXTRA_FILE_INDEX = "gxchat_upload_file_index";
    public static final String EXTRA_FILE_COUNT = "gxchat_upload_file_count";
    public static final String EXTRA_RESULT_GROUP_ID = "gxchat_upload_result_group_id";
    public static final String EXTRA_ATTACHMENTS_JSON = "gxchat_upload_attachments_json";
    public static final String EXTRA_ERROR_MESSAGE = "gxchat_upload_error_message";
    public static final String EXTRA_SESSION_ID = "gxchat_upload_session_id";

    public static final String ACTION_PROCESS = "com.fennora.android.gxchat.upload.PROCESS";
    public static final String ACTION_CANCEL = "com.fennora.android.gxchat.upload.CANCEL";

    public static final String CHANNEL_UPLOADS = "gxchat_uploads";
    /**
     * Added to the package name to form the authority of the app's own FileProvider. Only URIs
     * with that authority are deleted after a successful upload.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".gxchat.fileprovider";
    /**
     * The same id is used for the foreground, progress and result notifications and as the content
     * PendingIntent request code, so each update replaces one notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1739010049;
    /**
     * A job whose attempt count is below this is retried after an exception. At attempt 3 it is
     * marked failed.
     */
    private static final int MAX_AUTOMATIC_ATTEMPTS = 3;
    /**
     * Indexed by attempt minus one and clamped to the last entry, so attempt 1 waits 1500 ms and
     * attempt 2 waits 5000 ms.
     */
    private static final long[] RETRY_DELAYS_MS = new long[]{1_500L, 5_000L};

    private ExecutorService executor;
    /**
     * True while a processLoop task is queued or running. This flag and restartRequested are only
     * changed under the service monitor.
     */
    private volatile boolean processing;
    /**
     * Set by the worker for the job being uploaded. cancelJob reads it on the main thread to
     * decide whether to cancel the live transfer.
     */
    private volatile String currentJobId;
    private volatile GxChatRepository.UploadCancelToken currentCancelToken;
    /**
     * elapsedRealtime of the last progress notification. It is reset to 0 for each job, so the
     * job's first progress update is always shown.
     */
    private volatile long lastNotificationAtMs;
    /**
     * Set when a start arrives while the worker is busy, so the worker runs again instead of
     * stopping when it finishes.
     */
    private boolean restartRequested;
    /**
     * The latest start id. stopSelf(lastStartId) stops the service only if no newer start has been
     * delivered since.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread keeps uploads strictly sequential.
        executor = Executors.newSingleThreadExecutor();
        ensureUploadChannel(this);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // The system delivers a null intent when it restarts a sticky service, so a null intent is
        // treated as a plain process request that resumes stored jobs.
        String action = intent == null ? ACTION_PROCESS : intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            String jobId = intent == null ? null : intent.getStringExtra(EXTRA_JOB_ID);
            cancelJob(jobId);
        }
        // Also runs after a cancel, so a job canceled before it started is marked canceled by
        // processLoop and the service can stop once nothing is left.
        startProcessing();
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cancels the live transfer first. shutdownNow then interrupts the worker, so processLoop
        // exits and the finally block in startProcessing does not resubmit.
        GxChatRepository.UploadCancelToken token = currentCancelToken;
        if (token != null) {
            token.cancel();
        }
        ExecutorService currentExecutor = executor;
        if (currentExecutor != null) {
            currentExecutor.shutdownNow();
            // With the executor set to null, any later startProcessing call returns immediately.
            executor = null;
        }
        super.onDestroy();
    }

    /**
     * Saves a new job before starting the service and returns its id at once. The upload itself
     * happens later on the service's worker thread.
     */
    public static String enqueue(
            Context context,
            String sessionId,
            int currentGroupId,
            List<Uri> uris,
            List<GxChatAttachment> localAttachmentsForOptimistic
    ) {
        Context appContext = context.getApplicationContext();
        GxChatUploadJob job = GxChatUploadJobStore.createJob(
                appContext,
                sessionId,
                currentGroupId,
                uris,
                localAttachmentsForOptimistic
        );

        startProcess(appContext);

        return job.getJobId();
    }

    public static void resumePendingUploads(Context context) {
        Context appContext = context.getApplicationContext();
        if (GxChatUploadJobStore.hasRunnableJobs(appContext)) {
            startProcess(appContext);
        }
    }

    public static void cancelUpload(Context context, String jobId) {
        Context appContext = context.getApplicationContext();
        // The cancel flag is written to the store before the service starts. processLoop or the
        // progress listener therefore sees it even if this ACTION_CANCEL intent is handled after
        // the job has begun.
        GxChatUploadJobStore.requestCancel(appContext, jobId);
        Intent intent = new Intent(appContext, GxChatUploadForegroundService.class);
        intent.setAction(ACTION_CANCEL);
        intent.putExtra(EXTRA_JOB_ID, jobId);
        startServiceCompat(appContext, intent);
    }

    private static void startProcess(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), GxChatUploadForegroundService.class);
        intent.setAction(ACTION_PROCESS);
        startServiceCompat(context.getApplicationContext(), intent);
    }

    private static void startServiceCompat(Context context, Intent intent) {
        // From Android O on, a service started this way must call startForeground promptly.
        // notifyJob does that once a job is running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Records the cancel in the store and stops the transfer only if this id matches the job being
     * uploaded now. It then publishes the updated job, and passing ongoing true keeps the service
     * in the foreground while the cancel is pending.
     */
    private void cancelJob(@Nullable String jobId) {
        GxChatUploadJobStore.requestCancel(this, jobId);
        String safeJobId = trimToNull(jobId);
        if (safeJobId != null && safeJobId.equals(currentJobId)) {
            GxChatRepository.UploadCancelToken token = currentCancelToken;
            if (token != null) {
                token.cancel();
            }
        }

        GxChatUploadJob job = GxChatUploadJobStore.getJob(this, jobId);
        if (job != null) {
            broadcastJob(job);
            notifyJob(job, true);
        }
    }

    /**
     * Submits at most one processLoop task, and a call made while that task runs only sets
     * restartRequested. When the task ends it resubmits itself if a start arrived meanwhile and
     * the thread was not interrupted. Otherwise it drops the foreground state and stops the
     * service. The extra pass means a job stored just as the previous pass found nothing is not
     * left behind.
     */
    private synchronized void startProcessing() {
        if (executor == null) return;
        if (processing) {
            restartRequested = true;
            return;
        }
        processing = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    processLoop();
                } finally {
                    synchronized (GxChatUploadForegroundService.this) {
                        processing = false;
                        if (restartRequested && !Thread.currentThread().isInterrupted()) {
                            restartRequested = false;
                            startProcessing();
                        } else {
                            restartRequested = false;
                            // STOP_FOREGROUND_DETACH leaves the last notification, such as the
                            // success or failure message, visible after the service leaves the
                            // foreground.
                            stopForegroundCompat();
                            stopSelf(lastStartId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps asking the store for the next runnable job until none is returned or the thread is
     * interrupted, either by onDestroy or during a retry sleep.
     */
    private void processLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            GxChatUploadJob job = GxChatUploadJobStore.nextRunnableJob(this);
            if (job == null) {
                break;
            }
            // A cancel requested before the job started is finished here without any network work.
            if (job.isCancelRequested()) {
                GxChatUploadJobStore.markCanceled(this, job.getJobId());
                GxChatUploadJob canceled = GxChatUploadJobStore.getJob(this, job.getJobId());
                if (canceled != null) {
                    broadcastJob(canceled);
                    notifyJob(canceled, false);
                }
                continue;
            }
            processJob(job);
        }
    }

    private void processJob(GxChatUploadJob inputJob) {
        // markRunning returns the updated job. If it returns null, the job is skipped.
        GxChatUploadJob runningJob = GxChatUploadJobStore.markRunning(this, inputJob.getJobId());
        if (runningJob == null) {
            return;
        }

        // Set before any IO so that cancelJob can match this job and reach its token.
        currentJobId = runningJob.getJobId();
        GxChatRepository.UploadCancelToken cancelToken = new GxChatRepository.UploadCancelToken();
        currentCancelToken = cancelToken;
        lastNotificationAtMs = 0L;

        // Переводим в foreground сразу, до начала сетевого IO.
        notifyJob(runningJob, true);
        broadcastJob(runningJob);

        try {
            // A cancel that arrived between nextRunnableJob and markRunning is honored by
            // canceling the token before it is passed to uploadFiles.
            if (runningJob.isCancelRequested()) {
                cancelToken.cancel();
            }

            List<Uri> uris = runningJob.getUris();
            if (uris.isEmpty()) {
                // Handled by the catch block below, so an empty URI list is retried like any other
                // failure and is finally marked failed.
                throw new IllegalStateException("Файлы для загрузки недоступны");
            }

            final String jobId = runningJob.getJobId();
            GxChatUploadResult result = GxChatRepository.uploadFiles(
                    getApplicationContext(),
                    uris,
                    runningJob.getCurrentGroupId(),
                    new GxChatRepository.UploadProgressListener() {
                        @Override
                        public void onUploadProgress(GxChatRepository.UploadProgress progress) {
                            int percent = progress.getPercent();
                            GxChatUploadJobStore.markProgress(
                                    getApplicationContext(),
                                    jobId,
                                    percent,
                                    progress.getFileIndex(),
                                    progress.getFileCount(),
                                    progress.getBytesSent(),
                                    progress.getTotalBytes()
                            );
                            // The job is read again so the broadcast and notification carry the
                            // progress just stored.
                            GxChatUploadJob updated = GxChatUploadJobStore.getJob(getApplicationContext(), jobId);
                            if (updated != null) {
                                broadcastJob(updated);
                                notifyJobThrottled(updated);
                            }
                            // Read once more after broadcasting to pick up a cancel request that
                            // another caller, such as cancelUpload, wrote to the store during the
                            // transfer.
                            updated = GxChatUploadJobStore.getJob(getApplicationContext(), jobId);
                            if (updated != null && updated.isCancelRequested()) {
                                cancelToken.cancel();
                            }
                        }
                    },
                    cancelToken
            );

            GxChatUploadJob fresh = GxChatUploadJobStore.getJob(this, runningJob.getJobId());
            // Even if uploadFiles returned normally, a cancel seen through the token or the store
            // takes precedence. Files the server already accepted are then deleted so they are not
            // left attached.
            if (cancelToken.isCanceled() || (fresh != null && fresh.isCancelRequested())) {
                cleanupAcceptedFiles(result);
                GxChatUploadJobStore.markCanceled(this, runningJob.getJobId());
            } else {
                GxChatUploadJobStore.markSucceeded(
                        this,
                        runningJob.getJobId(),
                        result.getGroupId(),
                        result.getAttachments()
                );
                // Удаляем только наш временный FileProvider-объект; файлы из галереи не трогаем.
                cleanupLocalCameraInputs(uris);
            }
            GxChatUploadJob finished = GxChatUploadJobStore.getJob(this, runningJob.getJobId());
            if (finished != null) {
                broadcastJob(finished);
                notifyJob(finished, false);
            }
        } catch (Exception e) {
            GxChatUploadJob fresh = GxChatUploadJobStore.getJob(this, runningJob.getJobId());
            // The error path uses the same precedence, so a canceled job is never retried or
            // marked failed.
            if (cancelToken.isCanceled() || (fresh != null && fresh.isCancelRequested())) {
                GxChatUploadJobStore.markCanceled(this, runningJob.getJobId());
            } else if (runningJob.getAttempt() < MAX_AUTOMATIC_ATTEMPTS) {
                // Example: attempt 2 gives max(0,1)=1 and min(1,1)=1, so the delay is 5000 ms.
                // Attempt 0 clamps to index 0, giving 1500 ms.
                long delay = RETRY_DELAYS_MS[Math.min(RETRY_DELAYS_MS.length - 1, Math.max(0, runningJob.getAttempt() - 1))];
                GxChatUploadJobStore.markPendingRetry(this, runningJob.getJobId(), safeMessage(e), System.currentTimeMillis() + delay);
                // The worker blocks for the delay itself. If the sleep is interrupted, the flag is
                // restored so processLoop stops.
                sleepQuietly(delay);
            } else {
                GxChatUploadJobStore.markFailed(this, runningJob.getJobId(), safeMessage(e));
            }
            GxChatUploadJob finished = GxChatUploadJobStore.getJob(this, runningJob.getJobId());
            if (finished != null) {
                broadcastJob(finished);
                notifyJob(finished, false);
            }
        } finally {
            // Cleared in every outcome, so a later cancelJob for this id no longer reaches a
            // finished token.
            currentCancelToken = null;
            currentJobId = null;
        }
    }

    /**
     * Removes accepted files on the server as a best effort, and a failing delete is ignored so
     * the remaining attachments are still tried. Nothing is done when no group id or no
     * attachments came back.
     */
    private void cleanupAcceptedFiles(GxChatUploadResult result) {
        if (result.getGroupId() <= 0 || result.getAttachments().isEmpty()) {
            return;
        }
        for (GxChatAttachment attachment : result.getAttachments()) {
            try {
                GxChatRepository.deleteFile(getApplicationContext(), result.getGroupId(), attachment);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes only content URIs from the app's own FileProvider and leaves other URIs, such as
     * gallery picks, alone. A failed delete is ignored.
     */
    private void cleanupLocalCameraInputs(List<Uri> uris) {
        for (Uri uri : uris) {
            if (!isOwnFileProviderUri(uri)) continue;
            try {
                getContentResolver().delete(uri, null, null);
            } catch (Exception ignored) {
            }
        }
    }

    private boolean isOwnFileProviderUri(@Nullable Uri uri) {
        return uri != null
                && "content".equals(uri.getScheme())
                && (getPackageName() + FILE_PROVIDER_SUFFIX).equals(uri.getAuthority());
    }

    private void notifyJobThrottled(GxChatUploadJob job) {
        long now = SystemClock.elapsedRealtime();
        // Progress notifications are limited to one per 500 ms, but a 100% update always goes
        // through. Example: updates at 40% at t and 55% at t+300 ms skip the second one, and an
        // update at t+600 ms is shown.
        if (now - lastNotificationAtMs < 500L && job.getProgressPercent() < 100) {
            return;
        }
        lastNotificationAtMs = now;
        notifyJob(job, true);
    }

    private void notifyJob(GxChatUploadJob job, boolean ongoing) {
        Notification notification = buildNotification(job);
        // Only an active or cancel-pending job with ongoing true promotes the service through
        // startForeground. Finished states are posted as a plain notification under the same id.
        boolean needsForeground = ongoing && (job.isActive() || job.isCancelRequested());
        if (needsForeground) {
            try {
                startForeground(FOREGROUND_NOTIFICATION_ID, notification);
            } catch (Exception ignored) {
            }
            return;
        }
        try {
            NotificationManagerCompat.from(this).notify(FOREGROUND_NOTIFICATION_ID, notification);
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses the text by status in a fixed order: succeeded, failed, canceled, cancel requested,
     * then running. A running job shows its percent when it is 0 or more. Otherwise it shows file
     * i of n when there are several files, or a generic line for one file.
     */
    private Notification buildNotification(GxChatUploadJob job) {
        int smallIcon = GxChatNotificationCenter.resolveDefaultSmallIcon(this);
        String title;
        String text;
        boolean ongoing = job.isActive() || job.isCancelRequested();

        if (job.isSucceeded()) {
            title = "Вложения загружены";
            text = "Вернитесь в чат, чтобы отправить сообщение.";
        } else if (job.isFailed()) {
            title = "Не удалось загрузить вложения";
            text = firstNonEmpty(job.getErrorMessage(), "Нажмите, чтобы открыть чат и повторить.");
        } else if (job.isCanceled()) {
            title = "Загрузка отменена";
            text = "Вложения не были добавлены.";
        } else if (job.isCancelRequested()) {
            title = "Отменяем загрузку…";
            text = "Останавливаем передачу файлов.";
        } else {
            title = "Загружаем вложения…";
            int percent = job.getProgressPercent();
            if (percent >= 0) {
                text = "Готово " + percent + "%";
            } else if (job.getFileCount() > 1) {
                // fileIndex is zero-based and the shown number is capped at the count. Index 2 of
                // 3 shows 3 of 3, and index 3 also shows 3.
                text = "Файл " + Math.min(job.getFileIndex() + 1, job.getFileCount()) + " из " + job.getFileCount();
            } else {
                text = "Передача файла";
            }
        }

        Intent openIntent = new Intent("GXCHAT_OPEN");
        openIntent.putExtra("gxchat_open", true);
        String sessionId = job.getSessionId();
        if (sessionId != null) {
            openIntent.putExtra("gxchat_session_id", sessionId);
        }
        // The fixed request code means all jobs share one PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its extras. A tap therefore opens the session of the job notified most
        // recently.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                FOREGROUND_NOTIFICATION_ID,
                GxChatNotificationCenter.buildLaunchIntent(this, openIntent),
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_UPLOADS)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing)
                .setShowWhen(true)
                .setContentIntent(contentIntent);

        // The progress bar and cancel button appear only while the job runs without a pending
        // cancel. A negative percent gives an indeterminate bar at 0.
        if (job.isActive() && !job.isCancelRequested()) {
            int percent = job.getProgressPercent();
            builder.setProgress(100, Math.max(0, percent), percent < 0);
            builder.addAction(0, "Отменить", cancelPendingIntent(job));
        }

        return builder.build();
    }

    private PendingIntent cancelPendingIntent(GxChatUploadJob job) {
        Intent cancelIntent = new Intent(this, GxChatUploadForegroundService.class);
        cancelIntent.setAction(ACTION_CANCEL);
        cancelIntent.putExtra(EXTRA_JOB_ID, job.getJobId());
        // The request code comes from the job id hash, so different jobs normally get separate
        // PendingIntents and their cancel extras do not overwrite each other.
        return PendingIntent.getService(
                this,
                job.getJobId().hashCode(),
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
        );
    }

    private void broadcastJob(GxChatUploadJob job) {
        Intent intent = new Intent(ACTION_UPLOAD_EVENT);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_JOB_ID, job.getJobId());
        intent.putExtra(EXTRA_SESSION_ID, job.getSessionId());
        intent.putExtra(EXTRA_STATUS, job.getStatus());
        intent.putExtra(EXTRA_PROGRESS_PERCENT, job.getProgressPercent());
        intent.putExtra(EXTRA_FILE_INDEX, job.getFileIndex());
        intent.putExtra(EXTRA_FILE_COUNT, job.getFileCount());
        intent.putExtra(EXTRA_RESULT_GROUP_ID, job.getResultGroupId());
        intent.putExtra(EXTRA_ATTACHMENTS_JSON, job.getAttachmentsJson());
        intent.putExtra(EXTRA_ERROR_MESSAGE, job.getErrorMessage());
        sendBroadcast(intent);
    }

    private void stopForegroundCompat() {
        try {
            stopForeground(STOP_FOREGROUND_DETACH);
        } catch (Exception ignored) {
        }
    }

    private static void ensureUploadChannel(Context context) {
        // Notification channels exist only from Android O on. On older versions NotificationCompat
        // ignores the channel id passed to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_UPLOADS,
                "GxChat загрузки",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Фоновые загрузки вложений");
        channel.setShowBadge(false);
        // Creating a channel that already exists with the same id does not reset the user's
        // settings for it, so calling this in every onCreate is harmless.
        manager.createNotificationChannel(channel);
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(Math.max(0L, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String safeMessage(Exception e) {
        String message = trimToNull(e.getMessage());
        // Falls back to a fixed message when the exception has no usable text.
        return message == null ? "Не удалось загрузить вложения" : message;
    }

    private static String firstNonEmpty(String value, String fallback) {
        String trimmed = trimToNull(value);
        return trimmed == null ? fallback : trimmed;
    }

    /**
     * Returns null for null, blank, or the literal text null in any letter case, and otherwise the
     * trimmed value.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    private static int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
