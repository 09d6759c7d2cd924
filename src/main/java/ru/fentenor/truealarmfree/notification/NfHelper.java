/*
 * Starts, stops and restarts the notification service, and removes the status notification once no
 * alarm is active. showNotificationService stops any running instance through
 * cancelShowNotificationService before starting a new one with the reset time and the postponed
 * flag. The active count comes from DbHelper, and the one shared instance keeps the context passed
 * on first use.
 */
package ru.fentenor.truealarmfree.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.services.NotificationService;

public class NfHelper {
	private static final int NOTIFY_ID = 9999;
	private static NfHelper instance;
	DbHelper dbHelper;
	Context context;

	public NfHelper(Context c) {
		context = c;
	}

	public static NfHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new NfHelper(ctx);
		}
		return instance;
	}

	// Данные из базы
	private int getCountActiveAlarms() {
		// getCountActiveAlarms in DbHelper closes db itself; this finally block closes it again
		// and also runs if the query throws.
		dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int activeCount = 0;
		try {
			activeCount = dbHelper.getCountActiveAlarms(db);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return activeCount;
	}

	// Показываем нотификацию сервисом
	public void showNotificationService(long resetTime, boolean postponed) {
		if (notificationServiceIsRunning()) {
			// Passing true keeps the cancel path from restarting the service on its own, since
			// this method starts it right after.
			cancelShowNotificationService(true);
		}
		Intent myIntent = new Intent(context, NotificationService.class);
		myIntent.putExtra("resetTime", resetTime);
		myIntent.putExtra("postponed", postponed);
		context.startService(myIntent);
	}

	// Отменяем показ шторки сервисом, если будильники отключены - убираем
	// правую нижнюю иконку
	public void cancelShowNotificationService(boolean isShow) {
		// Отпустить
		context.stopService(new Intent(context, NotificationService.class));
		// Если отключаем,то убираем и иконку статуса
		if (getCountActiveAlarms() == 0) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// With no active alarm left, the notification with id 9999 is removed along with the
			// stopped service.
			nm.cancel(NOTIFY_ID);
		} else {
			// Включаем и опять выключаем-убирает и останавливает тексты с
			// обратным отчетом
			if (!isShow) {
				// Restarting with reset time 0 and postponed false replaces the countdown text
				// while alarms remain active.
				showNotificationService(0, false);
			}
		}
	}

	// Проверка а не активен ли где нибудь Сервис шторки
	private boolean notificationServiceIsRunning() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 70 running services are scanned, and the class name is compared without
		// regard to case.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(70)) {
			if (NotificationService.class.getName().equalsIgnoreCase(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
