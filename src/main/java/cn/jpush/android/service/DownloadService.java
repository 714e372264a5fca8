/*
 * Runs one download at a time on the IntentService worker thread, taking a serialized PushEntity
 * from each intent, and shows progress, retry and completion notifications. Tasks are also held in
 * the static pendingTasks queue, which dispatchPending drains from outside the service to show
 * entities that are marked ready. A download is handed to Downloader along with a DownloadCallback
 * that carries the notification id and needSystemNotify flag. onCreate must run before any
 * notification method, because it sets notificationManager and looks up the custom layout ids.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.AppConfig;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.AppEntity;
import cn.jpush.android.data.DownloadReporter;
import cn.jpush.android.data.PackageChecker;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.util.AndroidUtil;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {

	// Strings are stored XOR-masked and decoded once when the class is loaded.
	static final String[] stringTable;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "",
		};
		String[] table = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++) {
			table[index] = decode(encoded[index]);
		}
		stringTable = table;
	}

	/**
	 * Stays 0 until onCreate finds resource ids, and can become null if the lookup map has no
	 * entry for this key.
	 */
	private Integer titleViewId = 0;
	private Integer progressViewId = 0;
	private Integer iconViewId = 0;
	private Integer progressTextId = 0;
	private Integer layoutId = 0;

	Handler handler = new DownloadHandler(this);
	/**
	 * Static, so it is shared by every service instance and by the static dispatchPending and
	 * hasPendingTasks callers.
	 */
	public static ConcurrentLinkedQueue<PushEntity> pendingTasks = new ConcurrentLinkedQueue();
	private MessageHandler messageHandler;
	NotificationManager notificationManager;
	private RemoteViews notificationView;
	PushEntity currentTask;
	/**
	 * Created once per service instance by the first showProgress call, and reused afterwards so
	 * that later calls only update its content.
	 */
	private Notification notification;
	/**
	 * Static and created once in onCreate, so the same Bundle is passed to every Downloader across
	 * service instances.
	 */
	private static Bundle downloadExtras;

	/**
	 * XOR is its own inverse, so applying the same mask again restores the original text. The mask
	 * repeats every five characters, and the result is interned so that equal strings share one
	 * instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for(int index = 0; index < chars.length; index++) {
			int mask;
			switch(index % 5) {
			case 0:
				mask = 108;
				break;
			case 1:
				mask = 101;
				break;
			case 2:
				mask = 25;
				break;
			case 3:
				mask = 7;
				break;
			default:
				mask = 60;
				break;
			}
			chars[index] = (char)(mask ^ chars[index]);
		}
		return new String(chars).intern();
	}

	/**
	 * Drains the queue completely, showing every ready task and holding back the rest. It is
	 * static, so it can be called without a running service.
	 */
	public static void dispatchPending(Context context) {
		int pendingTaskNumber = pendingTasks.size();
		(new StringBuilder(stringTable[10])).append(pendingTaskNumber).toString();
		Logger.debug();
		ArrayList notReadyTasks = new ArrayList();

		while(true) {
			PushEntity task = pendingTasks.poll();
			if(task == null) {
				// Not-ready tasks are put back only after poll returns null. Offering them inside
				// the loop would make the loop poll them again without end.
				Iterator iterator = notReadyTasks.iterator();

				while(iterator.hasNext()) {
					PushEntity notReadyTask = (PushEntity)iterator.next();
					pendingTasks.offer(notReadyTask);
				}

				return;
			}

			if(task.ready) {
				(new StringBuilder(stringTable[9])).append(task.messageId).toString();
				Logger.debug();
				ServiceInterface.showEntity(context, task);
			} else {
				Logger.verbose();
				notReadyTasks.add(task);
			}
		}
	}

	/**
	 * Updates one ongoing progress notification under notificationID. The icon, flags and content
	 * intent are set only on the first call.
	 */
	final void showProgress(PushEntity task, int notificationID, long accumulateFileSize, long targetFileSize) {
		if(this.notification == null) {
			this.notification = new Notification();
			this.notification.icon = android.R.drawable.stat_sys_download;
			this.notification.when = System.currentTimeMillis();
			this.notification.flags = Notification.FLAG_ONGOING_EVENT;
			this.notification.defaults = Notification.DEFAULT_LIGHTS;
			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.notification.contentIntent = pendingIntent;
		}

		String title = task.title;
		String text = stringTable[0];
		// Example: 512 of 2048 bytes gives 25. On the first call with 0 and 0, the float division
		// yields NaN, and casting NaN to int gives 0.
		int progress = (int)((float)accumulateFileSize / (float)targetFileSize * 100.0F);
		// The progress number is added to the plain text only when the target size is known.
		if(targetFileSize > 0L) {
			text = text + progress + "";
		}

		// A null or zero layoutId means no custom layout was found, so the standard
		// setLatestEventInfo layout is used instead.
		if(this.layoutId != null && this.layoutId.intValue() > 0) {
			// The title and icon are set once, and only the progress text and bar change on later
			// calls.
			if(this.notificationView == null) {
				this.notificationView = new RemoteViews(this.getPackageName(), this.layoutId.intValue());
				this.notificationView.setTextViewText(this.titleViewId.intValue(), title);
				this.notificationView.setImageViewResource(this.iconViewId.intValue(), AppConfig.iconResId);
			}

			this.notificationView.setTextViewText(this.progressTextId.intValue(), progress + "");
			this.notificationView.setProgressBar(this.progressViewId.intValue(), 100, progress, false);
			this.notification.contentView = this.notificationView;
		} else {
			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			this.notification.setLatestEventInfo(this, title, text, pendingIntent);
		}

		this.notificationManager.notify(notificationID, this.notification);
	}

	/**
	 * For an app download without a system notification, a click goes to PushReceiver carrying the
	 * task, and the task's tag records whether the task has its notification flag set. Every other
	 * case uses the intent that AndroidUtil builds.
	 */
	final void showNotification(PushEntity task, boolean needSystemNotify) {
		boolean hasNotificationFlag = task.hasNotificationFlag();
		Intent intent = null;
		boolean needOpenUrl = false;
		if(task.isAppDownload() && !needSystemNotify) {
			needOpenUrl = true;
			intent = new Intent();
			intent.putExtra(stringTable[14], task);
			intent.setClass(this.getApplicationContext(), PushReceiver.class);
			intent.setAction(stringTable[17]);
			if(task.hasNotificationFlag()) {
				task.tag = stringTable[16];
			} else {
				task.tag = stringTable[15];
			}
		} else {
			intent = AndroidUtil.buildNotificationIntent(this.getApplicationContext(), task, false);
		}

		// Slot 0 is used here, while onHandleIntent uses slot 1 for the progress notification, so
		// the two ids can differ.
		int notificationId = NotificationHelper.getNotificationId(task, 0);
		Notification notification = NotificationHelper.createNotification(this.getApplicationContext(), notificationId, intent, task, hasNotificationFlag, needOpenUrl);
		if(notification != null) {
			this.notificationManager.notify(notificationId, notification);
		} else {
			Logger.error();
		}

	}

	/**
	 * Status 0, rich pushes and any status other than 1, 2 or 3 post nothing. Statuses 2 and 3 are
	 * insistent, and status 1 is shown as ongoing.
	 */
	static void showDownloadStatus(DownloadService service, int notificationID, PushEntity task, int status) {
		if(status != 0 && !task.isRichPush()) {
			int flags = Notification.FLAG_INSISTENT;
			String text;
			if(2 == status) {
				text = stringTable[19];
			} else if(3 == status) {
				text = stringTable[21];
			} else {
				if(1 != status) {
					return;
				}
				text = stringTable[20];
				flags = Notification.FLAG_ONGOING_EVENT;
			}

			String title = task.title;
			Intent intent = new Intent();
			// a retryable status lets the notification restart the download
			if(Downloader.canRetry(status)) {
				// The PendingIntent below targets this service, so tapping it re-delivers the task
				// to onHandleIntent. The downloadState is reset to -1 before the task is
				// serialized into the extra.
				intent.setClass(service.getApplicationContext(), DownloadService.class);
				task.downloadState = -1;
				intent.putExtra(stringTable[14], task);
			}

			// When the status is not retryable, the intent stays empty and has no target class.
			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download_done;
			notification.when = System.currentTimeMillis();
			notification.flags = flags;
			PendingIntent pendingIntent = PendingIntent.getService(service, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(service.getApplicationContext(), title, text, pendingIntent);
			service.notificationManager.notify(notificationID, notification);
		}
	}

	/**
	 * A rich push is shown directly. An app or file download needs a non-empty file path, and any
	 * other case is only logged.
	 */
	static void onDownloadCompleted(DownloadService service, PushEntity task) {
		if(task.isRichPush()) {
			AndroidUtil.showRichPush(service.getApplicationContext(), task);
		} else {
			String filePath = task.getFilePath();
			if(task.isAppDownload() && !TextUtils.isEmpty(filePath)) {
				AppEntity appEntity = (AppEntity)task;
				String extra = appEntity.hasExtraInfo ? appEntity.extraInfo : stringTable[11];
				PackageInfo packageInfo = null;
				try {
					// Parse failures are logged and leave packageInfo null, which leads to an
					// empty package name.
					packageInfo = service.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_CONFIGURATIONS);
				} catch (Exception e) {
					Logger.logException();
				}

				String packageName;
				if(packageInfo != null) {
					packageName = packageInfo.packageName;
				} else {
					packageName = "";
				}

				// The package name read from the archive is reported first. The entity's own
				// packageName is used only when the archive gave none.
				DownloadReporter.report(service, task,
						TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appEntity.packageName) ? appEntity.packageName : packageName, extra);
				// If the checked package and version are already installed, the system-notify path
				// is taken, and neither the completion notification nor the auto-install runs.
				if(PackageChecker.isInstalled(appEntity.checkPackage, appEntity.checkVersion, service.getApplicationContext())) {
					service.showNotification(task, true);
				} else {
					if(appEntity.notifyOnComplete) {
						service.showNotification(task, false);
					}

					if(appEntity.autoInstall) {
						AndroidUtil.installApk(service.getApplicationContext(), filePath);
					}

					if(!appEntity.notifyOnComplete && !appEntity.autoInstall) {
						Logger.debug();
					}
				}
			} else if(task.isFileDownload() && !TextUtils.isEmpty(filePath)) {
				service.showNotification(task, false);
			} else {
				(new StringBuilder(stringTable[12])).append(filePath).toString();
				Logger.debug();
			}
		}
	}

	/**
	 * Only checks the queue size, so it also counts tasks that are not ready.
	 */
	public static boolean hasPendingTasks() {
		return pendingTasks.size() > 0;
	}

	public DownloadService() {
		super(stringTable[18]);
	}

	@Override
	public void onCreate() {
		Logger.debug();
		super.onCreate();
		// Notification methods depend on notificationManager, so it is set here before any intent
		// is handled.
		this.messageHandler = new MessageHandler(this, this.getApplicationContext());
		this.notificationManager = (NotificationManager)this.getSystemService(stringTable[8]);
		if(downloadExtras == null) {
			downloadExtras = new Bundle();
		}

		try {
			// The ids are looked up only while layoutId is still 0. Lookup failures are logged so
			// that the service still starts, and the ids keep whatever values they had reached.
			if(this.layoutId.intValue() == 0) {
				HashMap idsMap = NotificationHelper.getResourceIds(stringTable[4], new String[]{stringTable[5]});
				if(idsMap.size() > 0) {
					this.layoutId = (Integer)idsMap.get(stringTable[5]);
				}

				HashMap customIdsMap = NotificationHelper.getResourceIds(stringTable[3], new String[]{stringTable[6], stringTable[7], stringTable[1], stringTable[2]});
				if(customIdsMap.size() > 0) {
					this.titleViewId = (Integer)customIdsMap.get(stringTable[6]);
					this.progressViewId = (Integer)customIdsMap.get(stringTable[7]);
					this.iconViewId = (Integer)customIdsMap.get(stringTable[1]);
					this.progressTextId = (Integer)customIdsMap.get(stringTable[2]);
				}
			}
		} catch (Exception e) {
			Logger.logException();
		}

	}

	@Override
	public void onDestroy() {
		Logger.debug();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.debug();
		this.currentTask = (PushEntity)intent.getSerializableExtra(stringTable[14]);
		if(this.currentTask == null) {
			Logger.warn();
		} else if(!Environment.getExternalStorageState().equals(stringTable[13])) {
			Logger.warn();
			this.messageHandler.sendEmptyMessage(0);
		} else {
			if(this.currentTask.skipDownload) {
				Logger.debug();
			} else {
				// Code 1012 is reported before downloading, and only for tasks that ask for it.
				if(this.currentTask.reportDownload) {
					ServiceInterface.reportMessageStatus(this.currentTask.messageId, 1012, this);
				}

				// The contains check uses equals, so re-delivering an equal task, for example from
				// a retry notification, does not queue it twice.
				if(!pendingTasks.contains(this.currentTask)) {
					pendingTasks.offer(this.currentTask);
				}

				int notificationID = NotificationHelper.getNotificationId(this.currentTask, 1);
				PushEntity task = this.currentTask;
				boolean installed = false;
				boolean needSystemNotify;
				// Rich pushes always use the system notification. Otherwise it is used when the
				// app is already installed or the task is a file download, and a progress bar is
				// shown only for app downloads that are not installed.
				if(task.isRichPush()) {
					needSystemNotify = true;
				} else {
					if(task.isAppDownload()) {
						AppEntity appEntity = (AppEntity)task;
						installed = PackageChecker.isInstalled(appEntity.checkPackage, appEntity.checkVersion, this);
						if(!installed) {
							this.showProgress(task, notificationID, 0L, 0L);
						}
					}

					needSystemNotify = installed || task.isFileDownload();
				}

				// Lowers the worker thread's priority before the download runs on it.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				new Downloader(this, this.currentTask, downloadExtras, new DownloadCallback(this, needSystemNotify, notificationID), 3000);
			}
		}

	}

}
