/*
 * Drives the status-bar notifications for app downloads. One shared progress notification, posted
 * under id 19809, is built on the first show call and then rewritten in place. It shows either a
 * custom progress layout for one task or a standard title and text summary counting the waiting
 * tasks, depending on counts read from the AppConfig download queue. A finished download gets a
 * separate notification under the task's own notifyId, and the shared one is cancelled once the
 * queue is empty. The singleton takes the AppConfig context when the class loads; if that context
 * is null, every public method does nothing.
 */
package com.quararex.recommend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.quararex.recommend.base.util.StringUtil;
import com.quararex.recommend.data.AppConfig;
import com.quararex.recommend.model.DownloadQueue;
import com.quararex.recommend.model.DownloadTask;
import com.quararex.recommend.params.HttpFetcher;
import com.quararex.recommend.ui.DownloadActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadNotifier {
	/**
	 * Created eagerly when the class loads, so AppConfig must already hold its context by the time
	 * this class is first touched.
	 */
	private static DownloadNotifier instance = new DownloadNotifier();

	protected NotificationManager notificationManager = null;

	protected Map notificationMap = new HashMap();

	protected PendingIntent contentIntent = null;
	/**
	 * The shared progress notification. It stays null until buildNotification runs; after that,
	 * every progress update edits and re-posts this same object.
	 */
	protected Notification notification = null;
	protected Context context = null;

	private DownloadNotifier() {
		context = AppConfig.getInstance().context;
		if (context != null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	public static DownloadNotifier getInstance() {
		return instance;
	}

	// ///////////////////////////////////////////////////////////////////////////////////

	public void cancelNotification(int notificationId) {
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
			notificationMap.remove(Integer.valueOf(notificationId));
		}
	}

	public void cancelDownloadNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(19809);
		}
	}

	/**
	 * Gives the notification a fresh custom layout on each call, so a standard setLatestEventInfo
	 * summary is replaced by the progress view. An empty ticker leaves the previous ticker text in
	 * place.
	 */
	private void showProgressNotification(DownloadTask task, String ticker) {
		if (context != null && task != null) {
			int notify_layout = HttpFetcher.getLayoutId(context,
					"sdw_recommend_notification");
			RemoteViews notifyViews = new RemoteViews(context.getPackageName(),
					notify_layout);
			notification.contentView = notifyViews;

			setRemoteViews(notification, task);

			setTickerText(notification, ticker);
		}
	}

	/**
	 * Builds the title by appending a phrase to the task name for status 5, 4, 3 or 2; any other
	 * status keeps the bare name. The text counts the other waiting tasks, e.g. size 2 gives
	 * "其他2个任务等待下载中，点击查看".
	 */
	private void updateQueueNotification(DownloadTask task, int size) {
		if (context != null && task != null) {
			String title = task.getName();
			if (task.status == 5) {
				title = title + " 开始下载";
			} else if (task.status == 4) {
				title = title + " 已被手工取消";
			} else if (task.status == 3) {
				title = title + " 等待WIFI下载";
			} else if (task.status == 2) {
				title = title + " 下载失败";
			}

			String text = "其他" + size + "个任务等待下载中，点击查看";
			notification.setLatestEventInfo(context, title, text, contentIntent);
		}
	}

	/**
	 * Sets what every progress update shares: auto-cancel on tap and a content intent that reopens
	 * DownloadActivity. Request code 19809 with FLAG_UPDATE_CURRENT makes repeated builds refresh
	 * the same PendingIntent.
	 */
	private void buildNotification() {
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		int notify_layout = HttpFetcher.getLayoutId(context,
				"sdw_recommend_notification");
		RemoteViews notifyViews = new RemoteViews(context.getPackageName(),
				notify_layout);
		notification.contentView = notifyViews;

		Intent myIntent = new Intent(context, DownloadActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contentIntent = PendingIntent.getActivity(context,
				19809, myIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
	}

	private void setTickerText(Notification notification, String text) {
		if (!StringUtil.isEmpty(text)) {
			notification.tickerText = text;
		}
	}

	/**
	 * Fills the custom layout. The progress bar has max 100, so getProgress is treated as a
	 * percentage, e.g. 42 shows "42%". The hint line is set for status 2, 4 and 3, cleared for
	 * status 0, and left unchanged for any other status.
	 */
	private void setRemoteViews(Notification notification, DownloadTask task) {
		String name = task.getName();
		int progress = task.getProgress();
		String progressStr = progress + "%";

		notification.contentView.setTextViewText(
				HttpFetcher.getViewId(context, "rc_progress_text"), progressStr);
		notification.contentView.setTextViewText(
				HttpFetcher.getViewId(context, "rc_title"), name);

		notification.contentView.setProgressBar(
				HttpFetcher.getViewId(context, "rc_progress_bar"), 100, progress, false);

		notification.contentView.setTextViewText(
				HttpFetcher.getViewId(context, "rc_progress_text"), progressStr);

		// 其他状态不改动提示文字
		String str4 = null;

		if (task.status == 2) {
			str4 = "下载失败";
		} else if (task.status == 4) {
			str4 = "已被手工暂停";
		} else if (task.status == 3) {
			str4 = "等待WIFI下载";
		} else if (task.status == 0) {
			str4 = "";
		}

		if (str4 != null) {
			notification.contentView.setTextViewText(
					HttpFetcher.getViewId(context, "rc_progress_hint_text"), str4);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////

	public void showDownloadStart(DownloadTask task) {
		if (context != null) {
			if (notification == null) {
				buildNotification();
			}

			// A status 3 task posts nothing here.
			if (task.status != 3) {
				DownloadQueue tasks = AppConfig.getInstance().downloadQueue;
				int queue = tasks.getActiveCount();
				// With no active task, the starting task gets the progress view. Otherwise the
				// summary describes the queue's current task and waiting count, not the task
				// passed in.
				if (queue == 0) {
					DownloadTask current = task;
					String tickerText = "开始下载" + current.getName();
					showProgressNotification(current, tickerText);
				} else {
					updateQueueNotification(tasks.getCurrentTask(), tasks.getWaitingCount());
				}

				notificationManager.notify(
						19809, notification);
			}
		}
	}

	public void showDownloadStarting(DownloadTask task) {
		if (context != null) {
			if (notification == null) {
				buildNotification();
			}

			int queue = AppConfig.getInstance().downloadQueue.getWaitingCount();
			if (queue > 0) {
				notification.tickerText = "开始下载" + task.getName();
				String titlemsg = task.getName() + "开始下载";
				String textmsg = "其他" + queue + "个任务等待下载中，点击查看";
				notification.setLatestEventInfo(context, titlemsg, textmsg,
						contentIntent);
			} else {
				showProgressNotification(task, "开始下载" + task.getName());
			}

			// Cancelled before re-posting, so the notification is posted anew rather than updated
			// in place under the same id.
			notificationManager.cancel(19809);
			notificationManager.notify(19809,
					notification);
		}
	}

	public void showDownloadProgress(DownloadTask task) {
		if (task != null && context != null) {
			// A status 7 task never touches the shared notification, here or in
			// updateDownloadStatus and showDownloadComplete.
			if (task.status != 7) {
				if (notification == null) {
					buildNotification();
				}

				DownloadQueue tasks = AppConfig.getInstance().downloadQueue;
				int queue = tasks.getWaitingCount();
				// With tasks waiting, the summary title carries this task's name and percent. With
				// none waiting, the progress view shows the queue's current task rather than the
				// argument.
				if (queue > 0) {
					DownloadTask current = task;
					int progress = current.getProgress();
					String tickerText = current.getName() + "正在下载 " + progress + "%";
					String textmsg = "其他" + queue + "个任务等待下载中，点击查看";
					notification.setLatestEventInfo(context, tickerText,
							textmsg, contentIntent);
				} else {
					showProgressNotification(tasks.getCurrentTask(), "");
				}

				notificationManager.notify(
						19809, notification);
			}
		}
	}

	public void updateDownloadStatus(DownloadTask task) {
		if (task != null && context != null) {
			if (task.status != 7) {
				if (notification == null) {
					buildNotification();
				}

				DownloadQueue tasks = AppConfig.getInstance().downloadQueue;
				int queue = tasks.getWaitingCount();
				if (queue == 0) {
					showProgressNotification(task, "");
				} else {
					// A status 3 task is taken off the waiting count. With 1 waiting, the count
					// drops to 0, so the progress view is posted and the method returns; with 3
					// waiting, the summary reports 2 others.
					if (task.status == 3) {
						queue--;
						if (queue == 0) {
							showProgressNotification(task, "");
							notificationManager.notify(
									19809,
									notification);
							return;
						}
					}
					updateQueueNotification(task, queue);
				}
				notificationManager.notify(
						19809, notification);
			}
		}
	}

	public void showDownloadComplete(DownloadTask task) {
		if (task != null && context != null
				&& task.status != 7) {

			Notification complete = new Notification();
			complete.icon = android.R.drawable.stat_sys_download_done;

			// 播放提示音
			complete.defaults = Notification.DEFAULT_SOUND;

			// 点击后自动清除
			complete.flags = Notification.FLAG_AUTO_CANCEL;

			// Notification进入通知栏后点击后的效果
			Uri uri = Uri.fromFile(new File(task.filePath));
			// The tap intent opens the file at task.filePath with the package-archive MIME type,
			// so the system installer handles it.
			Intent updateIntent = new Intent(Intent.ACTION_VIEW);
			updateIntent.setDataAndType(uri,
					"application/vnd.android.package-archive");
			PendingIntent downCompleteIntent = PendingIntent.getActivity(
					context, 0, updateIntent, 0);

			// With an empty name no content info is set, but the notification is still posted.
			if (!StringUtil.isEmpty(task.getName())) {
				// Notification进入通知栏后的标题
				String statustext = "下载完成，点击安装";
				complete.setLatestEventInfo(context, task.getName(), statustext,
						downCompleteIntent);
			}

			// 发送下载完成通知
			notificationManager.notify(task.notifyId, complete);

			// The shared progress notification is dropped only when nothing is waiting and nothing
			// is active.
			DownloadQueue queue = AppConfig.getInstance().downloadQueue;
			if (queue.getWaitingCount() == 0 && queue.getActiveCount() == 0) {
				cancelDownloadNotification();
			} else {
				// don't cancel download notification , because there are still
				// other tasks
				Log.d("Rmd2.2h fix2", "not to cancel notify");
			}
		}
	}

}
