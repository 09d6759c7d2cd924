/*
 * Builds the settings screen from the pref XML resource and keeps two groups of checkboxes working
 * like radio buttons: the four alarm dismissal modes and the three themes. onCreate looks up each
 * checkbox, sends all their changes through onPreferenceChange, and fills in summaries from values
 * kept in a private SharedPreferences file named "pref" (the repeat limit and the saved barcode).
 * Clicking a preference opens a dialog, the scanning activity or the store page. If the user turns
 * on the own-barcode mode with no saved code, a warning dialog leads to a scan started for a
 * result, and onActivityResult then finishes that selection. Analytics get their context in
 * onCreate and are started and stopped in onStart and onStop, only when the analytics_enable
 * resource is true.
 */
package ru.fentenor.truealarmfree.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.barcodreader.CameraTestActivity;

public class SettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener {

	private CheckBoxPreference mCheckBoxPreferenceClassicOff;
	private CheckBoxPreference mCheckBoxPreferenceTextOff;
	private CheckBoxPreference mCheckBoxPreferenceBarCodeOff;
	private CheckBoxPreference mCheckBoxPreferenceMyBarCodeOff;
	private CheckBoxPreference chbBlueTheme, chbYellowTheme, chbChristmasTheme;
	private Preference about;
	private Preference maxRepeat;
	private Preference buy;
	private Preference rev;
	private Preference barCode;
	/**
	 * Set to true just before the missing-barcode warning is shown, so that onActivityResult knows
	 * to select the own-barcode mode once a scan succeeds.
	 */
	private boolean barcodeDialog;
	private Context context;
	/**
	 * Stays empty if the package lookup fails, in which case the about summary and the about
	 * dialog end in " v." with no number after it.
	 */
	private String version = "";
	/**
	 * These keys must match the keys in the pref XML, because onCreate calls methods directly on
	 * each preference that findPreference returns.
	 */
	private final String KEY_CLASSIC_OFF = "classicOff";
	private final String KEY_TEXT_OFF = "TextOff";
	private final String KEY_BARCODE_OFF = "barCodeOff";
	private final String KEY_MY_BARCODE_OFF = "useMyBarCode";
	private final String KEY_BLUE_THEME = "blue_theme";
	private final String KEY_YELLOW_THEME = "yellow_theme";
	private final String KEY_CHRISTMAS_THEME = "christmas_theme";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		context = getApplicationContext();
		barcodeDialog = false;

		// определяем объекты для работы с настройками
		mCheckBoxPreferenceClassicOff = (CheckBoxPreference) findPreference(KEY_CLASSIC_OFF);
		mCheckBoxPreferenceTextOff = (CheckBoxPreference) findPreference(KEY_TEXT_OFF);
		mCheckBoxPreferenceBarCodeOff = (CheckBoxPreference) findPreference(KEY_BARCODE_OFF);
		mCheckBoxPreferenceMyBarCodeOff = (CheckBoxPreference) findPreference(KEY_MY_BARCODE_OFF);
		chbBlueTheme = (CheckBoxPreference) findPreference(KEY_BLUE_THEME);
		chbYellowTheme = (CheckBoxPreference) findPreference(KEY_YELLOW_THEME);
		chbChristmasTheme = (CheckBoxPreference) findPreference(KEY_CHRISTMAS_THEME);

		//устанавливаем слушатель для вызова метода при изменении настроек
		mCheckBoxPreferenceClassicOff.setOnPreferenceChangeListener(this);
		mCheckBoxPreferenceTextOff.setOnPreferenceChangeListener(this);
		mCheckBoxPreferenceBarCodeOff.setOnPreferenceChangeListener(this);
		mCheckBoxPreferenceMyBarCodeOff.setOnPreferenceChangeListener(this);
		chbBlueTheme.setOnPreferenceChangeListener(this);
		chbYellowTheme.setOnPreferenceChangeListener(this);
		chbChristmasTheme.setOnPreferenceChangeListener(this);

		// start analyticsTracker
		if (getResources().getBoolean(R.bool.analytics_enable)) {
			// The context is given here so that the activityStart call in onStart, which runs
			// after onCreate, already has it.
			EasyTracker.getInstance().setContext(context);
		}
		// The repeat limit and the barcode are read from the private file "pref" directly, not
		// through the preference objects loaded above.
		SharedPreferences settings = getSharedPreferences ("pref", MODE_PRIVATE);

		//читаем значение из настроек, если оно есть
		int maxRepeatInPref = settings.getInt("maxRepeat",-1);
		
		String currentBarcode = settings.getString("myBarCode", "");
		// The empty-string default means no barcode has been stored, and the plain summary from
		// the XML is kept in that case.
		if(currentBarcode.length() != 0) {
			mCheckBoxPreferenceMyBarCodeOff.setSummary(getResources().getString(R.string.useMyBarCodeSum)+"\n"+"my current barcode: "+currentBarcode);
		}
		

		//определяем версию приложения
		try {
			version = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		};

		//описываем действие при нажатии на объект about
		about = findPreference("about");
		about.setSummary(getString(R.string.aboutSum)+" v."+version);
		about.setOnPreferenceClickListener( new OnPreferenceClickListener () {
			public boolean onPreferenceClick (Preference preference) {
				showAboutDialog();
				return false;}});

		//описываем действие при нажатии на объект maxRepeat
		maxRepeat = findPreference("maxRepeat");
		// This fallback of 10 matches the starting position setMaxRep gives the seek bar when
		// nothing is saved, so the summary and the dialog agree.
		String value = "10";
		if (maxRepeatInPref != -1)
			value = String.valueOf(maxRepeatInPref);
		
		String sum = getResources().getString(R.string.maxRepeatSum);
		maxRepeat.setSummary(sum + "\n" + getResources().getString(R.string.current_value) + " = " + value);
		maxRepeat.setOnPreferenceClickListener( new OnPreferenceClickListener () {
			public boolean onPreferenceClick (Preference preference) {
				setMaxRep();
				return false;}});



		barCode = findPreference("myBarCode");
		barCode.setOnPreferenceClickListener( new OnPreferenceClickListener () {
			public boolean onPreferenceClick (Preference preference) {
				// This scan is started without asking for a result, so onActivityResult is not
				// called for it and the own-barcode summary is not refreshed until onCreate runs
				// again.
				Intent cameraIntent = new Intent(context, CameraTestActivity.class);
				cameraIntent.putExtra("AlarmCancel", false);
				startActivity(cameraIntent);
				return false;
			}
		});

		rev = (Preference)findPreference("Review");
		rev.setOnPreferenceClickListener( new OnPreferenceClickListener () {
			public boolean onPreferenceClick (Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// This market: URI is opened with ACTION_VIEW, so it goes to whichever installed
				// app handles that scheme.
				intent.setData(Uri.parse("market://details?id=ru.fentenor.truealarmfree"));
				startActivity(intent);
				return false;}});

}
	
	
	/**
	 * Shows a seek bar from 0 to 20 that starts at the saved limit, or at 10 if none is saved,
	 * with the dialog message showing the bar's position as a number. Add saves the position to
	 * "pref" and rewrites the summary, while Cancel leaves both as they were.
	 */
	private void setMaxRep() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.enterNumRepeat);
		final SeekBar sb = new SeekBar(this);
		// The range includes both ends, so 0 can be chosen and saved as the limit.
		sb.setMax(20);
		SharedPreferences settings = getSharedPreferences ("pref", MODE_PRIVATE);
		int maxRepeatInPref = settings.getInt("maxRepeat",-1);
		if(maxRepeatInPref == -1){
			sb.setProgress(10);
			builder.setMessage("10");
		}
		else{
			sb.setProgress(maxRepeatInPref);
			builder.setMessage(String.valueOf(maxRepeatInPref));
		}
		builder.setView(sb);
		builder.setPositiveButton(R.string.btAdd, new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String sum = getResources().getString(R.string.maxRepeatSum);
				String value = String.valueOf(sb.getProgress());
				maxRepeat.setSummary(sum + "\n" + getResources().getString(R.string.current_value) + " = " + value);
				//сохраняем в настройках
				 SharedPreferences settings = getSharedPreferences ("pref", MODE_PRIVATE);
				 SharedPreferences.Editor editor = settings.edit();
				 editor.putInt("maxRepeat",sb.getProgress());
				 // commit writes synchronously, so setMaxRep and onCreate read the new value the
				 // next time they run.
				 editor.commit();
			}});
		builder.setNegativeButton(R.string.btCancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}});
		// The dialog is created before the seek bar listener is attached so that the listener can
		// change its message; for example, dragging the bar to 7 sets the message to "7".
		final AlertDialog alertDialog = builder.create();
		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				alertDialog.setMessage(String.valueOf(progress));
			}
		});
		alertDialog.show();
	}

	
	/**
	 * Не даёт снять последний отмеченный флажок в группе способов выключения и в группе тем,
	 * а при отметке одного флажка снимает остальные в той же группе
	*/
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Android calls this before storing the new value, so isChecked still gives the old state:
		// !isChecked() means the user is ticking the box, and a true result means the user is
		// unticking it. Returning false cancels the change. For example, if only classic is
		// checked and the user taps it, the sibling test finds nothing checked, the method returns
		// false, and the box stays checked. The setChecked calls made on sibling boxes here do not
		// go back through this listener.
		boolean result = false;
		String key = preference.getKey();
		// Keys are matched with equalsIgnoreCase, and each branch covers one checkbox; a key that
		// matches no branch falls through and the change is allowed.
		if(key.equalsIgnoreCase(KEY_CLASSIC_OFF)){//отслеживаем галочку KEY_CLASSIC_OFF
			if(!mCheckBoxPreferenceClassicOff.isChecked()){
			mCheckBoxPreferenceTextOff.setChecked(false);
			mCheckBoxPreferenceBarCodeOff.setChecked(false);
			mCheckBoxPreferenceMyBarCodeOff.setChecked(false);
			}
			else if(mCheckBoxPreferenceClassicOff.isChecked())
			if(mCheckBoxPreferenceTextOff.isChecked()!=true && mCheckBoxPreferenceBarCodeOff.isChecked()!=true && mCheckBoxPreferenceMyBarCodeOff.isChecked()!=true)
				return result; //произойдет отказ от изменения состояния флажка
		}else if(key.equalsIgnoreCase(KEY_TEXT_OFF)){//отслеживаем галочку KEY_TEXT_OFF
			if(!mCheckBoxPreferenceTextOff.isChecked()){// если флаг поднимаем то опускаем все остальные (ведь не может быть все выключено)
				mCheckBoxPreferenceClassicOff.setChecked(false);
				mCheckBoxPreferenceBarCodeOff.setChecked(false);
				mCheckBoxPreferenceMyBarCodeOff.setChecked(false);
			} else if(mCheckBoxPreferenceTextOff.isChecked())//а если флаг опускаем то проверяем есть ли хотя-бы один поднятый
				if(mCheckBoxPreferenceClassicOff.isChecked()!=true && mCheckBoxPreferenceBarCodeOff.isChecked()!=true && mCheckBoxPreferenceMyBarCodeOff.isChecked()!=true)
					return result; //произойдет отказ от изменения состояния флажка
		}
		else if(key.equalsIgnoreCase(KEY_BARCODE_OFF)){//отслеживаем галочку KEY_BARCODE_OFF
			if(!mCheckBoxPreferenceBarCodeOff.isChecked()){
				mCheckBoxPreferenceTextOff.setChecked(false);
				mCheckBoxPreferenceClassicOff.setChecked(false);
				mCheckBoxPreferenceMyBarCodeOff.setChecked(false);
			} else if(mCheckBoxPreferenceBarCodeOff.isChecked())
				if(mCheckBoxPreferenceClassicOff.isChecked()!=true && mCheckBoxPreferenceTextOff.isChecked()!=true && mCheckBoxPreferenceMyBarCodeOff.isChecked()!=true)
					return result; //произойдет отказ от изменения состояния флажка
		}
		else if(key.equalsIgnoreCase(KEY_MY_BARCODE_OFF)){//отслеживаем галочку KEY_MY_BARCODE_OFF
			if(mCheckBoxPreferenceMyBarCodeOff.isChecked()!=true){
				SharedPreferences settings = getSharedPreferences ("pref", MODE_PRIVATE);
				String currentBarcode = settings.getString("myBarCode", "");
				if(currentBarcode.length() == 0) {
					// The flag is raised before the dialog is shown, because a successful scan
					// from that dialog relies on it.
					barcodeDialog = true;
					// show() returns at once without waiting for the user, so the re-read below
					// still finds no barcode and the tick is refused. The box is checked later in
					// onActivityResult, after a scan succeeds.
					showDialogNoStoredBarcode();
					currentBarcode = settings.getString("myBarCode", "");
					if (TextUtils.isEmpty(currentBarcode)){
						return result;
					}
				}
				// When a barcode is already stored, ticking this mode works like the other modes
				// and clears the other three.
				mCheckBoxPreferenceTextOff.setChecked(false);
				mCheckBoxPreferenceClassicOff.setChecked(false);
				mCheckBoxPreferenceBarCodeOff.setChecked(false);
			} else if(mCheckBoxPreferenceMyBarCodeOff.isChecked() || mCheckBoxPreferenceBarCodeOff.isChecked() || mCheckBoxPreferenceClassicOff.isChecked() || mCheckBoxPreferenceTextOff.isChecked() )
				if(mCheckBoxPreferenceClassicOff.isChecked()!=true && mCheckBoxPreferenceTextOff.isChecked()!=true && mCheckBoxPreferenceBarCodeOff.isChecked()!=true)
					return result; //произойдет отказ от изменения состояния флажка
		}
		else if(key.equalsIgnoreCase(KEY_BLUE_THEME)){
			// The themes follow the same pattern with three boxes: ticking one clears the other
			// two, and unticking the only checked theme is refused.
			if(!chbBlueTheme.isChecked()){
				chbYellowTheme.setChecked(false);
				chbChristmasTheme.setChecked(false);
			} else if(chbBlueTheme.isChecked()) {
				if (chbYellowTheme.isChecked() != true && chbChristmasTheme.isChecked() != true)
					return result; //произойдет отказ от изменения состояния флажка
			}
		}
		else if(key.equalsIgnoreCase(KEY_YELLOW_THEME)){
			if(!chbYellowTheme.isChecked()){
				chbBlueTheme.setChecked(false);
				chbChristmasTheme.setChecked(false);
			} else if(chbYellowTheme.isChecked()) {
				if (chbBlueTheme.isChecked() != true && chbChristmasTheme.isChecked() != true)
					return result; //произойдет отказ от изменения состояния флажка
			}
		}
		else if (key.equalsIgnoreCase(KEY_CHRISTMAS_THEME)) {
			if (!chbChristmasTheme.isChecked()) {
				chbBlueTheme.setChecked(false);
				chbYellowTheme.setChecked(false);
			} else if (chbChristmasTheme.isChecked()) {
				if (chbBlueTheme.isChecked() != true && chbYellowTheme.isChecked() != true)
					return result; //произойдет отказ от изменения состояния флажка
			}
		}
		// This is reached for unknown keys and for every change that the branches above did not
		// refuse.
		return true; // а если нет, то нужно разрешить применить изменения настройки
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		// The menu is inflated from the activity_settings resource, and onOptionsItemSelected
		// below adds no handling of its own.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**Показываем диалог с информацией о программе
	 * 
	 */
	 private void showAboutDialog() {
		  	// The message holds the app name, the version and the about text. Linkify marks the
		  	// web URLs in it, and LinkMovementMethod makes those links tappable inside the
		  	// TextView.
		  	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  	builder.setTitle(getString(R.string.aboutTitle));
		  	TextView message = new TextView(this);
		      final SpannableString s = new SpannableString("    "+getString(R.string.app_name)+" v."+
		      version +"\n\n"+getString(R.string.aboutMessage));
		      Linkify.addLinks(s, Linkify.WEB_URLS);
		  	builder.setIcon(R.drawable.ic_launcher);
		  	message.setText(s);
		  	message.setMovementMethod(LinkMovementMethod.getInstance());
		  	message.setTextColor(Color.BLACK);
		  	builder.setView(message);

		  	// The positive button only closes the dialog; it reuses the btAdd label.
		  	builder.setPositiveButton(R.string.btAdd,
		  		    new DialogInterface.OnClickListener() {
		  		      public void onClick(DialogInterface dialog, int which) {
		  		      }});
		  	final AlertDialog alertDialog = builder.create();
		  	alertDialog.show();
		  }

	@Override
	protected void onStart() {
		super.onStart();
		// if statement used for conditionaly enabling analytics is optional.
		if (getResources().getBoolean(R.bool.analytics_enable)) {
			// Each activityStart here is paired with the activityStop in onStop, and both are
			// under the same resource flag.
			EasyTracker.getInstance().activityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// if statement used for conditionaly enabling analytics is optional.
		if (getResources().getBoolean(R.bool.analytics_enable)) {
			EasyTracker.getInstance().activityStop(this);
		}

	}
	
	/**
	 * Warns that no barcode is stored. The positive button starts a scan for a result through
	 * saveUserBarcode; Cancel only closes the dialog, which leaves the own-barcode box unchecked.
	 */
	private void showDialogNoStoredBarcode() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.warning_dialog_title));
		builder.setMessage(getString(R.string.warning_dialog_summary));

		builder.setPositiveButton(getString(R.string.warning_dialog_positive_button), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveUserBarcode();
			}
		});

		builder.setNegativeButton(R.string.btCancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void saveUserBarcode() {
		Intent cameraIntent = new Intent(context, CameraTestActivity.class);
		cameraIntent.putExtra("AlarmCancel", false);
		// Request code 1 is the only code that onActivityResult handles.
		startActivityForResult(cameraIntent, 1);
	}
	@Override
	protected void onActivityResult(int requestCode,
					int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled scan, are ignored, so the checkboxes
		// stay as they were.
		if (resultCode == Activity.RESULT_OK){
			switch (requestCode) {

			case (1):
				// The code acts only when the camera activity reports barcodeScanned as true. It
				// then reads myBarCode again from "pref" and goes on only if that value is not
				// empty.
				if (data.getBooleanExtra("barcodeScanned", false)) {

					SharedPreferences settings = getSharedPreferences(
							"pref", MODE_PRIVATE);
					String currentBarcode = settings.getString(
							"myBarCode", "");
					if (!TextUtils.isEmpty(currentBarcode)) {
						mCheckBoxPreferenceMyBarCodeOff.setSummary(getResources().getString(R.string.useMyBarCodeSum)
								+"\n"+getString(R.string.my_current_barcode)+": "+currentBarcode);
						// When the scan came from the warning dialog, this finishes the selection
						// that onPreferenceChange refused earlier: it checks the own-barcode mode
						// and clears the other three, the same as the ticking branch does.
						if (barcodeDialog){
							mCheckBoxPreferenceMyBarCodeOff.setChecked(true);
							mCheckBoxPreferenceTextOff.setChecked(false);
							mCheckBoxPreferenceClassicOff.setChecked(false);
							mCheckBoxPreferenceBarCodeOff.setChecked(false);
						}

					}
				}
				break;
				
			}
		}
	}

}
