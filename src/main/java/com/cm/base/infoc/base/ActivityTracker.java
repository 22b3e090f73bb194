/*
 * Times how long each activity stays resumed and reports it, using fields on the shared
 * InfocManager singleton. Resume stores the time and replaces the session id after a long gap.
 * Pause stores its time, sends a record of the last resume time, this pause time and the activity
 * name when ReportSwitch allows, then submits a cache check task. Resume and pause must alternate
 * so that resumeTime belongs to the activity being paused.
 */
package com.cm.base.infoc.base;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.cm.base.infoc.ReportSwitch;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.SessionIdGenerator;
import com.cm.base.infoc.model.ReportRecord;

/**
 * Activity页面的统计，通过Application注册
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Logger.d(" onActivityPaused name:"+activity.getLocalClassName());
		InfocManager manager = InfocManager.getInstance();
		String localClassName = activity.getLocalClassName();
		Logger.d("======== onPause name:" + localClassName);
		// Stored before the report is built so pause_time matches this pause and the next resume
		// can measure its gap from it.
		manager.pauseTime = System.currentTimeMillis();

		if (ReportSwitch.isEnabled()) {
			ContentValues values = new ContentValues();
			values.put("resume_time", manager.resumeTime);
			values.put("pause_time", manager.pauseTime);
			values.put("activity_name", localClassName);

			ReportRecord report = new ReportRecord();
			report.type = 7;
			report.values = values;
			report.countryCode = "86";
			manager.report(report);
		}

		/*应用暂停时，处理缓存*/
		Logger.d("onPause 事件尝试检查缓存数据:"+localClassName);
		manager.submit(new InfocManager.CacheCheckTask(manager));
	}

	@Override
	public void onActivityResumed(final Activity activity) {
		Logger.d(" onActivityResumed name:"+activity.getLocalClassName());
		InfocManager manager = InfocManager.getInstance();
		Logger.d("======== onResume name:" + activity.getLocalClassName());
		manager.resumeTime = System.currentTimeMillis();
		// 距离上次暂停超过30秒则视为新的会话
		if (manager.resumeTime - manager.pauseTime > 30000L) {
			// With a pause at 10000 ms and a resume at 45000 ms the gap is 35000, so a new id is
			// made; gaps up to 30000 ms keep the old one.
			manager.sessionId = SessionIdGenerator.generate();
			Logger.d("setSessionid:" + manager.sessionId);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}
}
