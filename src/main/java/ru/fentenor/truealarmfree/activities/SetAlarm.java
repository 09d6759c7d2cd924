package ru.fentenor.truealarmfree.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.ads.AdsController;
import ru.fentenor.truealarmfree.alarmreceiver.AlarmManagerBroadcastReceiver;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.notification.NfHelper;
import ru.fentenor.truealarmfree.player.SoundPlayer;
import ru.fentenor.truealarmfree.time.TimeHelper;
import ru.fentenor.truealarmfree.utils.Util;

public class SetAlarm extends Activity
{
	// for logs
	private String LOG_TAG = "My";
	// stored repeat
	private String strRepeat = "";

	private Cursor cursorMelody;

	// type of set alarm (0 - new alarm, otherwise id of the edited alarm)
	private int type_set;

	// --------------------------
	// db links, controls
	private DbHelper dbHelper;
	private CheckBox chbVibro;

	private TextView tvMelody2;
	private Context context;
	private String soundURI;
	private TimePicker tpTime;
	private TextView tvDescription, tvInt;
	private boolean is24HourFormat;
	private LinearLayout llParentSet, adsLayout;

	// stored repeat before dialog
	private String storedRep;

	// default sound
	private Uri defaultUri;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_alarm);

		// get type of activity
		type_set = getIntent().getExtras().getInt("type_set");

		// get db
		dbHelper = DbHelper.getInstance(this);

		// verify widgets
		chbVibro = (CheckBox) findViewById(R.id.chbVibro);
		tvMelody2 = (TextView) findViewById(R.id.tvMelody2);
		context = getApplicationContext();
		tpTime = (TimePicker) findViewById(R.id.tpTime);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvInt = (TextView) findViewById(R.id.tvInt);

		// get 24 or 12 time format
		is24HourFormat = DateFormat.is24HourFormat(this);

		// get linear layout
		llParentSet = (LinearLayout) findViewById(R.id.ll_parent_set);

		// get layout for banner
		adsLayout = (LinearLayout) findViewById(R.id.ads_layout_set_activity);

		// add ads
		AdsController adsController = new AdsController(context, adsLayout);
		adsController.show(true);

		// verify google analytics
		if (getResources().getBoolean(R.bool.analytics_enable) == true)
		{
			// get an easy tracker
			EasyTracker easyTracker = EasyTracker.getInstance();
			// set context for easytracker
			easyTracker.setContext(context);
		}

		// set theme
		Util.getInstance(context).setTheme(llParentSet);

		defaultUri = Uri
				.parse("android.resource://ru.fentenor.truealarmfree/" + R.raw.nature);

		// verify rep days
		{
			// Each read opens and closes its own database handle.
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try
			{
				// get db
				strRepeat = dbHelper.getRepDays(db, type_set);
			}
			finally
			{
				if (db != null)
				{
					db.close();
				}
			}
		}

		// verify URI of alarm sound, for default will be "nature"
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try
			{
				// get db
				Uri URI = dbHelper.getAlarmSoundURI(db, type_set);

				// The default sound is detected by comparing URI strings. Any other stored sound
				// is labelled later, only when an existing alarm is edited.
				if (URI.toString().equals(defaultUri.toString()))
				{
					tvMelody2.setText("nature.ogg");
				}

				soundURI = URI.toString();
			}
			finally
			{
				if (db != null)
				{
					db.close();
				}
			}
		}

		// The picker mirrors the system 12/24-hour setting.
		if (is24HourFormat == true)
		{
			tpTime.setIs24HourView(true);
		}
		else
		{
			tpTime.setIs24HourView(false);
		}

		// A type_set of 0 starts a new alarm with defaults. Any other value loads that alarm's
		// row.
		if (type_set == 0)
		{
			setCurrentTime();
		}
		else
		{
			setExistTime();
		}
	}

	private void setExistTime()
	{
		SQLiteDatabase db;
		db = dbHelper.getWritableDatabase();

		// init
		Long time = 0L;
		String strUri = "";
		String strComm = "";
		int vibrate = 0;
		String strRep = "";
		int interval = 0;

		Cursor c;

		// get set alarm info
		c = dbHelper.getOnesAlarm(db, type_set);

		// if not empty
		if (c.moveToFirst())
		{
			// Without a row, the values stay 0 and "". Time 0 then puts the picker at the local
			// time of the epoch.
			time = c.getLong(c.getColumnIndex("time"));
			strComm = c.getString(c.getColumnIndex("comment"));
			strUri = c.getString(c.getColumnIndex("sounduri"));
			vibrate = c.getInt(c.getColumnIndex("vibrate"));
			strRep = c.getString(c.getColumnIndex("repdays"));
			interval = c.getInt(c.getColumnIndex("interval"));
		}

		// close cursor
		if (c != null)
		{
			c.close();
		}

		// Fill with stored time
		Calendar cl = Calendar.getInstance();
		// Only the hour and minute of the stored time are used; the date is recomputed when
		// saving.
		cl.setTimeInMillis(time);

		tpTime.setCurrentHour(cl.get(Calendar.HOUR_OF_DAY));
		tpTime.setCurrentMinute(cl.get(Calendar.MINUTE));

		tvInt.setText(Integer.toString(interval));

		// An empty comment is shown as the alarm label followed by the current number of alarms.
		if (strComm.length() != 0)
		{
			tvDescription.setText(strComm);
		}
		else
		{
			c = dbHelper.getAlarms(db);

			tvDescription.setText(getString(R.string.Alarm) + " " + c.getCount());
			c.close();
		}

		// close db
		if (db != null)
		{
			db.close();
		}

		// set name of selected melody as text from db or "nature" as default
		if (!strUri.equals(defaultUri.toString()))
		{
			if (strUri.length() != 0)
			{
				// An empty path gives an empty file name, which falls back to the default label
				// below.
				String name = new File(getRealPathFromURI(Uri.parse(strUri)))
						.getName();

				if (name.length() == 0)
				{
					tvMelody2.setText("nature.ogg");
				}
				else
				{
					tvMelody2.setText(name);
				}
			}
			else
			{
				tvMelody2.setText("nature.ogg");
			}
		}
		else
		{
			tvMelody2.setText("nature.ogg");
		}

		if (vibrate == 1)
		{
			chbVibro.setChecked(true);
		}
		else
		{
			chbVibro.setChecked(false);
		}

		// create rep days text
		TextView tvRepDays = (TextView) findViewById(R.id.tvRepDays);
		tvRepDays.setText(Util.getInstance(context).createRepDaysString(strRep));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_setalarm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handle item selection
		if (item.getItemId() == R.id.actAdd)
		{
			if (type_set == 0)
			{
				addNewAlarm();
			}
			else
			{
				editTimeAlarm();
			}
		}
		else
		{
			if (item.getItemId() == R.id.menu_buySet)
			{
				// The market scheme is tried first. If no app handles it, startActivity throws and
				// the web store page opens instead.
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id="
							+ "ru.fentenor.truealarm"));
					startActivity(intent);
				}
				catch (Throwable t)
				{
					// device has no Android Market installed
					// open browser instead
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("http://play.google.com/store/apps/details?id="
									+ "ru.fentenor.truealarm"));
					startActivity(intent);
				}
			}
			else
			{
				// Any other item closes the screen without saving.
				finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void setCurrentTime()
	{
		// Fill with 00:00
		final int hour = 0;
		final int min = 0;

		tpTime.setCurrentHour(hour);
		tpTime.setCurrentMinute(min);

		// set vibro checked
		chbVibro.setChecked(true);

		// set default interval
		tvInt.setText("5");

		// create rep days text
		TextView tvRepDays = (TextView) findViewById(R.id.tvRepDays);
		tvRepDays.setText(Util.getInstance(context).createRepDaysString(""));
	}

	private Long getAlarmTimeMSEC()
	{
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.HOUR_OF_DAY, 0);
		cl.set(Calendar.MINUTE, 0);
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);

		// Midnight today plus the picker's hours and minutes. For example, 07:30 gives 7*3600000 +
		// 30*60000 = 27000000 ms after midnight. The largest sum, 23:59, is 86340000 and fits in
		// an int before it is added to the long.
		return 60 * 60 * 1000 * tpTime.getCurrentHour() + 60 * 1000
				* tpTime.getCurrentMinute() + cl.getTimeInMillis();
	}

	private void addNewAlarm()
	{
		// get description
		String comm = tvDescription.getText().toString();

		// get time
		Long time = getAlarmTimeMSEC();

		Long actTimeNew = TimeHelper.getInstance(context)
				.getActualTimeForAlarmByTime(time, strRepeat);

		SQLiteDatabase db;
		int n = 0;

		db = dbHelper.getWritableDatabase();
		try
		{
			// get number of alarms
			Cursor alarms = dbHelper.getAlarms(db);
			n = alarms.getCount();
			alarms.close();
			// add new alarm
			long id = dbHelper.insertAlarm(db, actTimeNew, n + 1, 1, comm,
					soundURI, chbVibro.isChecked(), strRepeat,
					Integer.parseInt(String.valueOf(tvInt.getText())));

			// Set new alarm's actual or next time
			AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();

			// set alarm
			alarm.SetAlarm(this.context, actTimeNew, (int) id);

			// show toast
			TimeHelper.getInstance(context).showAlarmToast(actTimeNew);
		}
		catch (SQLException e)
		{
			Log.e(LOG_TAG, "Error while adding alarm", e);
		}
		finally
		{
			if (db != null)
				db.close();
		}

		// The notification is refreshed only after the database is closed, whether the insert
		// succeeded or not.
		NfHelper.getInstance(SetAlarm.this).showNotificationService(0L, false);

		finish();
	}

	private void editTimeAlarm()
	{
		Long time = getAlarmTimeMSEC();
		String comm = tvDescription.getText().toString();
		SQLiteDatabase db;

		// set new time
		Long actTimeNew = TimeHelper.getInstance(context)
				.getActualTimeForAlarmByTime(time, strRepeat);

		// cancel old alarm
		AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
		// The alarm is cancelled under the same id before it is set again, so only the new time
		// stays scheduled.
		alarm.CancelAlarm(this.context, type_set);

		// set new alarm
		alarm.SetAlarm(this.context, actTimeNew, type_set);

		// show toast
		TimeHelper.getInstance(context).showAlarmToast(actTimeNew);

		db = dbHelper.getWritableDatabase();
		try
		{
			dbHelper.setNewTime(db, type_set, actTimeNew, comm,
					chbVibro.isChecked(), soundURI, strRepeat,
					Integer.parseInt(String.valueOf(tvInt.getText())));
		}
		catch (SQLException e)
		{
			Log.e(LOG_TAG, "Error while editing time alarm", e);
		}
		finally
		{
			if (db != null)
				db.close();
		}

		// set switch = 1 for alarm whose time changed
		db = dbHelper.getWritableDatabase();
		try
		{
			// An edited alarm is always switched on, even if it was off before.
			dbHelper.setSwitch(db, type_set, 1);
		}
		finally
		{
			if (db != null)
				db.close();
		}

		NfHelper.getInstance(SetAlarm.this).showNotificationService(0L, false);

		finish();
	}

	/**
	 * Click by "chose sound button"
	 * 
	 * @param view
	 */
	public void melodyClick(View view)
	{
		ContentResolver contentResolver = getContentResolver();
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		if (cursorMelody != null) cursorMelody.close();
		cursorMelody = contentResolver.query(uri, null, null, null, null);

		if (cursorMelody != null)
		{
			if (cursorMelody.getCount() == 0)
			{
				Toast.makeText(context,
						getResources().getText(R.string.nomediatoast),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// if there are melodies, show ListDialog
				showDialogSelectMelody(view);
			}
		}
		else
		{
			Toast.makeText(context,
					getResources().getText(R.string.nomediatoast),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showDialogSelectMelody(View view)
	{
		// path of the selected file
		final String[] path = new String[1];

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ChooseAlarm);
		// The list is bound to the melody cursor's "title" column with nothing preselected (-1).
		// The item listener moves this same cursor to the checked row.
		builder.setSingleChoiceItems(cursorMelody, -1, "title",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// get listview
						ListView lv = ((AlertDialog) dialogInterface)
								.getListView();
						// move cursor to the checked item
						if (cursorMelody.moveToPosition(lv
								.getCheckedItemPosition()))
						{
							// set sd for file of Alarm sound
							int idColumn = cursorMelody
									.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns._ID);

							// get Id
							Long thisId = cursorMelody.getLong(idColumn);

							// get uri of media file
							Uri DATA_URI = ContentUris
									.withAppendedId(
											android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											thisId);

							// get path of media file
							path[0] = getRealPathFromURI(DATA_URI);

							// set new URI
							soundURI = DATA_URI.toString();

							// play sound for checked source
							SoundPlayer sp = SoundPlayer.getInstance(context);
							// Tapping an item already switches soundURI and starts a preview
							// before any button is pressed.
							sp.playSound(DATA_URI, type_set, false);
						}
					}
				});
		builder.setPositiveButton(R.string.btAdd, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// get dialog window
				AlertDialog alertD = (AlertDialog) dialog;
				// get listview
				ListView lv = alertD.getListView();
				// if nothing chosen, nature as default
				if (lv.getCheckedItemPosition() != -1)
				{
					tvMelody2.setText(new File(path[0]).getName());
				}
				else
				{
					tvMelody2.setText("nature.ogg");
					// set URI for default sound
					soundURI = defaultUri.toString();
				}

				// stop playing sound
				SoundPlayer.getInstance(context).stopPlaySound();
			}
		});
		builder.setNegativeButton(R.string.btCancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// stop playing sound
				SoundPlayer.getInstance(context).stopPlaySound();
			}
		});

		final AlertDialog AD = builder.create();

		AD.show();
	}

	/**
	 * Returns the media file path from the DATA column, or "" when the query returns null or no
	 * row.
	 */
	private String getRealPathFromURI(Uri contentUri)
	{
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, null);

		if (cursor == null)
		{
			return "";
		}

		if (cursor.moveToFirst())
		{
			int column_index = cursor
					.getColumnIndex(MediaStore.Audio.Media.DATA);
			String result = cursor.getString(column_index);
			cursor.close();
			return result;
		}
		else
		{
			cursor.close();
			return "";
		}
	}

	public void clickRepeat(View view)
	{
		showRepeatDialog();
	}

	private void showRepeatDialog()
	{
		final ArrayList mSelectedItems = new ArrayList();

		// elements of dialog
		final boolean[] checkedItems = new boolean[7];

		// stored rep are more important. May be repeat from db
		String strRepDays;

		// A non-null storedRep means the dialog was confirmed before, so strRepeat is used even
		// when empty, because empty is then a real choice. Otherwise the days are reloaded from
		// the database.
		if (strRepeat.length() != 0 || (storedRep != null))
		{
			strRepDays = strRepeat;
		}
		else
		{
			SQLiteDatabase db;

			db = dbHelper.getReadableDatabase();
			try
			{
				// get repeat days from db
				strRepDays = dbHelper.getRepDays(db, type_set);
			}
			finally
			{
				if (db != null)
				{
					db.close();
				}
			}
		}

		// Each digit 0-6 in the repeat string marks a day that is left unchecked, so the flags are
		// inverted. For example, "06" unchecks items 0 and 6 and checks the other five.
		// mSelectedItems starts as exactly the unchecked days.
		for (int i = 0; i <= 6; i++)
		{
			if (strRepDays.indexOf(Integer.toString(i)) != -1)
			{
				checkedItems[i] = false;
				mSelectedItems.add(i);
			}
			else
			{
				checkedItems[i] = true;
			}
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.repeatDays)
				.setMultiChoiceItems(R.array.days, checkedItems,
						new DialogInterface.OnMultiChoiceClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked)
							{
								// mSelectedItems always holds the unchecked days. Unchecking adds
								// the day and checking removes it.
								if (!isChecked)
								{
									// unchecked item is added to the array
									mSelectedItems.add(which);
								}
								else
								{
									// checked item is removed from the array
									if (mSelectedItems.contains(which))
									{
										// The day is boxed so that ArrayList removes it by value;
										// remove(int) would remove by index instead.
										mSelectedItems.remove(Integer
												.valueOf(which));
									}
								}
							}
						})
				// Set the action buttons
				.setPositiveButton(R.string.btAdd,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// Check count of selected items
								// count must not be equal to 7
								if (mSelectedItems.size() == 7)
								{
									// create message and show it
									Toast.makeText(context,
											R.string.repeatToast,
											Toast.LENGTH_SHORT).show();
								}
								else
								{
									strRepeat = "";
									for (int i = 0; i < mSelectedItems.size(); i++)
									{
										// Digits follow the list order, so the string need not be
										// sorted. That is fine, because readers only test each
										// digit with indexOf.
										strRepeat = strRepeat
												+ String
														.valueOf(mSelectedItems
																.get(i));
									}
									// set temp rep days
									storedRep = strRepeat;

									// create rep days text
									TextView tvRepDays = (TextView) findViewById(R.id.tvRepDays);
									tvRepDays
											.setText(Util
													.getInstance(context)
													.createRepDaysString(
															storedRep));
								}
							}
						})
				.setNegativeButton(R.string.btCancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});

		// Create the AlertDialog object and show it
		AlertDialog AD = builder.create();
		AD.show();
	}

	public void setDescription(View view)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setHint(R.string.Comment);

		builder.setTitle(R.string.descriptionDialogTitle);
		// Set up the input
		builder.setView(input);

		// set text from field
		String currentDescription = tvDescription.getText().toString();
		if (currentDescription.length() != 0)
		{
			input.setText(currentDescription);
		}

		// Set up the buttons
		builder.setPositiveButton(R.string.btAdd, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				String fromEditText = input.getText().toString();
				if (fromEditText.length() == 0)
				{
					// get db access
					SQLiteDatabase db = dbHelper.getWritableDatabase();

					try
					{
						Cursor c;
						c = dbHelper.getAlarms(db);

						// number of current alarms
						int n = c.getCount();

						tvDescription.setText(getString(R.string.Alarm) + " "
								+ n);
						c.close();
					}
					finally
					{
						if (db != null)
						{
							db.close();
						}
					}
				}
				else
				{
					tvDescription.setText(input.getText().toString());
				}
			}
		});
		builder.setNegativeButton(R.string.btCancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		AlertDialog AD = builder.create();
		AD.show();
	}

	public void clickResetAlarm(View view)
	{
		setResetAlarm();
	}

	private void setResetAlarm()
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.enterTimeReset);

		// Set up the input
		final SeekBar sb = new SeekBar(this);
		// The interval runs from 0 to 30 minutes, and a confirmed 0 is stored as 1. tvInt is only
		// ever set to digits in this class, so parseInt here and when saving gets a number.
		sb.setMax(30);
		// initial value
		int i = Integer.parseInt(String.valueOf(tvInt.getText()));
		// if not equal default value
		if (i != 5)
		{
			sb.setProgress(i);
			builder.setMessage(String.valueOf(tvInt.getText() + " "
					+ getResources().getString(R.string.minutes)));
		}
		else
		{
			sb.setProgress(5);
			builder.setMessage("5 "
					+ getResources().getString(R.string.minutes));
		}

		builder.setView(sb);

		// Set up the buttons
		builder.setPositiveButton(R.string.btAdd, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				int a = sb.getProgress();

				TextView tv = (TextView) findViewById(R.id.tvInt);

				if (a != 0)
				{
					tv.setText(String.valueOf(a));
				}
				else
				{
					// don't set 0
					tv.setText("1");
				}
			}
		});
		builder.setNegativeButton(R.string.btCancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		final AlertDialog AD = builder.create();

		// if numbers changing, change text of AD
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// The message follows the bar while it moves; only the positive button writes
				// tvInt.
				AD.setMessage(String.valueOf(progress) + " "
						+ getResources().getString(R.string.minutes));
			}
		});

		AD.show();
	}

	public void checkBoxVibroPress(View view)
	{
		// This flips the check state on each call.
		if (chbVibro.isChecked())
		{
			chbVibro.setChecked(false);
		}
		else
		{
			chbVibro.setChecked(true);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// устанавливаем тему окна в зависимости от сохраненных настроек
		Util.getInstance(context).setTheme(llParentSet);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// verify google analytics
		if (getResources().getBoolean(R.bool.analytics_enable) == true)
		{
			// It is paired with activityStop in onStop under the same resource flag.
			EasyTracker.getInstance().activityStart(this);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (getResources().getBoolean(R.bool.analytics_enable) == true)
		{
			EasyTracker.getInstance().activityStop(this);
		}
	}
}
