/*
 * Runs InfocManager's cache upload as a scheduled job on a background AsyncTask and ends the job
 * from the upload callback. onStartJob returns true because the work continues after it returns.
 * onStopJob cancels the running task and asks for the job to be rescheduled.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.callback.UploadCallback;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

    private JobTask runningTask;
    @Override
    public boolean onStartJob(final JobParameters params) {
        Logger.d("onStartJob");
        //开启异步线程执行上报任务
        runningTask = new JobTask();
        runningTask.execute(params);

        return true;  //返回false说明工作执行完了
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Logger.d("onStopJob");
        //取消任务
        if (runningTask != null) {
            runningTask.cancel(true);
        }
        return true;
    }


    final class JobTask extends AsyncTask<JobParameters, Void, Void> {
        @Override
        protected final Void doInBackground(final JobParameters... params) {
            InfocManager manager = InfocManager.getInstance();

            if (manager.reporter == null) {
                Logger.e("初始化失败，关闭jobschedule");
                // Without a reporter nothing can upload, so the job ends at once and true asks the
                // scheduler to retry it.
                jobFinished(params[0], true);
                return null;
            }

            Logger.d("jobschedule事件检查缓存数据");
            manager.checkCache(new UploadCallback() {
                @Override
                public void onComplete() {
                    Logger.d("jobschedule执行上报完成");
                    // From Android N on, the job ends with reschedule set to true and the cache is
                    // cleared; before N it ends without rescheduling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        jobFinished(params[0], true);
                        manager.clearCache();
                    } else {
                        jobFinished(params[0], false);
                    }
                }
            });

            // Returns before the upload finishes; jobFinished is left to the callback.
            return null;
        }
    }
}
