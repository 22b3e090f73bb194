/*
 * Turns events into JSON lines appended to a private cache file and uploads the whole file in one
 * POST, deleting it only when the server answers 200. init must run before anything else: it sets
 * the cache file and Reporter, registers an ActivityTracker and schedules MyJobService. Every
 * cache write and upload is wrapped as a Runnable and handed to one MessageQueue whose listener
 * just runs it, so queued work runs one task after another. resumeTime, pauseTime, sessionId,
 * reporter and cacheFile are package-visible, so other classes in this package and the tests read
 * and set them directly.
 */
package com.cm.base.infoc.base;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.model.ReportRecord;
import com.cm.base.infoc.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 统计入口，缓存的读写与上报都在消息队列的线程里依次执行
 */
public final class InfocManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null; fields stay null
     * until init.
     */
    private static final InfocManager instance = new InfocManager();

    long resumeTime;
    long pauseTime;
    String sessionId;
    Reporter reporter;
    File cacheFile;
    private final MessageQueue<Runnable> queue;

    private InfocManager() {
        MessageQueue.ListenerHolder<Runnable> holder = new MessageQueue.ListenerHolder<>();
        // The queue only delivers items; all real work lives in the Runnable itself.
        holder.listener = new MessageQueue.Listener<Runnable>() {
            @Override
            public void accept(Runnable task) {
                task.run();
            }
        };
        queue = new MessageQueue<>(holder);
    }

    public static InfocManager getInstance() {
        return instance;
    }

    /**
     * 在Application.onCreate中调用
     */
    public void init(Context context, String serverUrl) {
        cacheFile = new File(context.getFilesDir(), "infoc_cache");
        reporter = new Reporter(serverUrl);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityTracker());
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 is fixed, so calling init again replaces the earlier job instead of adding one;
        // 15 minutes is the shortest period JobScheduler accepts.
        scheduler.schedule(new JobInfo.Builder(1, new ComponentName(context, MyJobService.class))
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    void submit(Runnable task) {
        queue.enqueue(task);
    }

    void report(final ReportRecord record) {
        // Read now on the caller's thread, so the record keeps the session that was current when
        // it was reported, even if sessionId changes before the task runs.
        final String session = sessionId;
        submit(new Runnable() {
            @Override
            public void run() {
                // Append mode, so each record adds to what earlier reports left unsent.
                try (FileOutputStream out = new FileOutputStream(cacheFile, true)) {
                    JSONObject json = new JSONObject();
                    json.put("type", record.type);
                    json.put("country_code", record.countryCode);
                    json.put("session_id", session);
                    // Extra values are put after the fixed keys, so a value named "type" or
                    // "session_id" overwrites them.
                    for (Map.Entry<String, Object> value : record.values.valueSet()) {
                        json.put(value.getKey(), value.getValue());
                    }
                    // One object per line: two reports give "{...}\n{...}\n", which the server
                    // receives as one body.
                    out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException | JSONException e) {
                    // Only this record is lost; the queue goes on with the next task.
                    Logger.e("写入缓存失败:" + e);
                }
            }
        });
    }

    void checkCache(final UploadCallback callback) {
        submit(new Runnable() {
            @Override
            public void run() {
                // Runs inline on the queue thread, so the callback fires only after the upload has
                // finished or been skipped, success or not.
                new CacheCheckTask(InfocManager.this).run();
                callback.onComplete();
            }
        });
    }

    void clearCache() {
        // Not queued: it runs on the caller's thread at once.
        cacheFile.delete();
    }

    static final class CacheCheckTask implements Runnable {

        private final InfocManager manager;

        CacheCheckTask(InfocManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            File file = manager.cacheFile;
            // File.length is 0 for a missing file, so no file and an empty file both end here
            // without a request.
            byte[] body = new byte[(int) file.length()];
            if (body.length == 0) {
                return;
            }
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(body);
            } catch (IOException e) {
                Logger.e("读取缓存失败:" + e);
                return;
            }
            // 服务器返回200才删除已上报的记录，失败则留到下次检查
            if (manager.reporter.post(body)) {
                file.delete();
            }
        }
    }
}
