/*
 * Lists every stored circulation record and lets the user add, edit and delete records through
 * dialogs. On creation the activity prepares the database through RecordDBHelper, posts a loading
 * message and runs LoadRecordTask. That task fills mRecords off the main thread, then posts
 * WM_LOADING_COMPLETE so the Handler binds the adapter, the click listeners and the count text on
 * the UI thread. The editor dialog shares mStartTime, mEndTime and the four date and time buttons
 * with the date and time listeners, which move the end whenever the start moves. handleRecord
 * writes each change to the database, then to the adapter, which wraps mRecords, and asks the
 * Handler to refresh the count.
 */
package com.bh.android.CirculationRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own long-click listener, so a long press on a row asks whether to delete that
 * record.
 */
public class AllRecordViewer extends Activity implements OnItemLongClickListener {
	private final String LOG_TAG = "BH_AllRecordViewer";
	public static final boolean DBG = FeatureList.DBG;

	private ImageButton btAddNewRecord = null;

	/**
	 * Non-final counter bumped during static initialisation, so MENU_ITEM_VIEW_MORE_APPS is 0,
	 * MENU_ITEM_ABOUT is 1 and the counter is left at 2.
	 */
	public static int MENU_ITEM_BASE_INDEX = 0;
	private static final int MENU_ITEM_VIEW_MORE_APPS = MENU_ITEM_BASE_INDEX++;
	private static final int MENU_ITEM_ABOUT = MENU_ITEM_BASE_INDEX++;

	/**
	 * Static, so each onCreate replaces the helper of any earlier instance, and onDestroy closes
	 * whichever helper was stored last.
	 */
	private static RecordDBHelper mDbHelper = null; 
	/**
	 * Recreated for every editor dialog; the picker listeners and the Done handler read these same
	 * objects, so edits made in the pickers reach the saved record.
	 */
	private Time mStartTime, mEndTime;
	private Button mStartDateButton, mEndDateButton, mStartTimeButton, mEndTimeButton;
	/**
	 * Set only when markCurrentItem is called with true, and used later to clear that row's
	 * highlight.
	 */
	private View selectedView;

	private MenuItem.OnMenuItemClickListener mAbout = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {

			if (DBG) Log.v(LOG_TAG, "mMoreApps");

			LayoutInflater factory = LayoutInflater.from(mContext);
			final View textEntryView = factory.inflate(R.layout.about, null);

			TextView appVersion = (TextView) textEntryView.findViewById(R.id.app_version);
			appVersion.setText(getSoftwareVersion());

			TextView sendMail = (TextView) textEntryView.findViewById(R.id.act_sendmail);

			final SpannableString ss;
			// URL
			ss = new SpannableString(getText(R.string.sendmail).toString());
			// The span covers characters 0 to 16 of the sendmail string, so that string must be at
			// least 16 characters long or setSpan throws.
			ss.setSpan(new URLSpan("mailto:developer@mail.example"), 0, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			sendMail.setText(ss);
			sendMail.setMovementMethod(LinkMovementMethod.getInstance());

			// The OK handler is empty because an AlertDialog button closes the dialog by itself.
			new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setView(textEntryView)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();

			return true;
		}
	};

	private MenuItem.OnMenuItemClickListener mMoreApps = new MenuItem.OnMenuItemClickListener() {

		public boolean onMenuItemClick(MenuItem item) {

			if (DBG) Log.v(LOG_TAG, "mMoreApps");
			// Opens a market search through an ACTION_VIEW intent, started through BHAppUtility.
			Uri uri = Uri.parse("market://search?q=pub:Example_Developer");
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);

			BHAppUtility.startActivitySafely(mContext, launchIntent);

			return true;
		}
	};

	private ArrayList<CirculationRecord> mRecords = null;
	private ListView mlistOfAllRecords = null;
	private RecordsAdapter mRecordsAdapter = null;
	private TextView messageBar = null;
	private Context mContext = null;
	private CirculationRecord willUpdateRecord = null;

	private ProgressDialog mDialog = null;

	/**
	 * Created on the main thread while the activity is built, so messages posted from
	 * LoadRecordTask's background thread are handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case WM_LOADING_COMPLETE:
				if (DBG) Log.d(LOG_TAG, "OoO WM_LOADAPP_COMPLETE");
				// bindRecords runs first because it looks up mlistOfAllRecords and attaches the
				// adapter; updateResult then counts the freshly loaded mRecords.
				bindRecords();
				bindButtons();
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				updateResult();
				break;

			case WM_LOADING_START:
				// Indeterminate and not cancelable (the trailing true, false), so the user waits
				// until WM_LOADING_COMPLETE dismisses it.
				mDialog = ProgressDialog.show(mContext, null,
						getText(R.string.title_loading), true, false);
				break;

			case WM_UPDATE_RESULT:
				updateResult();
				break;

			case WM_MARK_CURRENT_ITEM:
				if(DBG) Log.d(LOG_TAG, "WM_MARK_CURRENT_ITEM(" + msg.arg1);
				View v = (View)msg.obj;		
				// arg1 of 1 highlights the row in yellow; any other value resets it to white.
				if (msg.arg1 == 1)
					v.setBackgroundColor(Color.YELLOW);
				else
					v.setBackgroundColor(Color.WHITE);
				break;

			case WM_BLINK_CURRENT_TTEM:
				View view = (View)msg.obj;
				// Resets the row to white by posting a further WM_MARK_CURRENT_ITEM message.
				markCurrentItem(view, false); 
				break;
			}
		}
	};

	private static final int WM_LOADING_COMPLETE = 1001;
	private static final int WM_LOADING_START = 1002;
	private static final int WM_UPDATE_RESULT = 1004;
	private static final int WM_MARK_CURRENT_ITEM = 1005;
	private static final int WM_BLINK_CURRENT_TTEM = 1006;

	private AlertDialog recordDialog = null;

	/**
	 * The listener is attached in onCreate only when btAddNewRecord is not null.
	 */
	private OnClickListener mAddNewRecordListener = new OnClickListener() {
		public void onClick(View v) {

			if(DBG) Log.d(LOG_TAG, "OoO onClick: Add New Record");
			showEventEditor(EDIT_TYPE_ADD, null);
		}
	};

	public void onRecordClick(View v) {

		if(DBG) Log.v(LOG_TAG, "onRecordClick");

		// Opens the same empty add editor as mAddNewRecordListener.
		showEventEditor(EDIT_TYPE_ADD, null);	
	}

	/**
	 * showEventEditor accepts ADD and UPDATE; DELETE reaches handleRecord only through the
	 * long-click dialog.
	 */
	private final int EDIT_TYPE_ADD = 1;
	private final int EDIT_TYPE_UPDATE = 2;
	private final int EDIT_TYPE_DELETE = 3;

	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_ITEM_VIEW_MORE_APPS, 0, R.string.menu_more_apps)
		.setOnMenuItemClickListener(mMoreApps)
		.setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, MENU_ITEM_ABOUT, 0, R.string.menu_about)
		.setOnMenuItemClickListener(mAbout)
		.setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	/**
	 * Returns the package's versionName, or "1.00" when the package manager cannot find this
	 * package.
	 */
	private String getSoftwareVersion() {
		String appVersion = "1.00";

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Log.v(LOG_TAG, packageInfo.versionName);
			appVersion = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Package name not found", e);
		}

		return appVersion;
	}

	private void readyToListRecord() {
		// The start message is queued before the task runs, and the Handler handles messages in
		// order, so the progress dialog exists before WM_LOADING_COMPLETE tries to dismiss it.
		mHandler.sendEmptyMessage(WM_LOADING_START);
		new LoadRecordTask().execute();
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(DBG) Log.v(LOG_TAG, "onCreate !");

		mContext = this;

		getSoftwareVersion();

		setContentView(R.layout.all_record_view);

		messageBar = (TextView)findViewById(R.id.total_records);

		if (btAddNewRecord != null)
			btAddNewRecord.setOnClickListener(mAddNewRecordListener);

		mDbHelper = new RecordDBHelper(mContext);

		// An IOException is only printed; loading still goes ahead.
		try {
			mDbHelper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}

		readyToListRecord();
	}

	private void bindRecords() {

		if(DBG) Log.v(LOG_TAG, "bindRecords");

		if(mlistOfAllRecords == null)
			mlistOfAllRecords = (ListView)findViewById(R.id.list_all_record);
		// The adapter wraps mRecords itself, so later adapter edits change the list that
		// updateResult counts.
		mRecordsAdapter = new RecordsAdapter(this, mRecords);
		mlistOfAllRecords.setAdapter(mRecordsAdapter);

		// Scrolls to the last record; an empty list is skipped, since there is no last position to
		// select.
		if (mRecords.size() > 0)
			mlistOfAllRecords.setSelection(mRecords.size() - 1);
	}

	private void bindButtons() {

		if(DBG) Log.v(LOG_TAG, "bindButtons");
		
		mlistOfAllRecords = (ListView) findViewById(R.id.list_all_record);
		if(mlistOfAllRecords == null) {
			if(DBG) Log.v(LOG_TAG, "mlistOfAllRecords == null");
		}

		// A tap opens the update editor; a long press goes to onItemLongClick for deletion.
		mlistOfAllRecords.setOnItemClickListener(new onRecordClickListener());
		mlistOfAllRecords.setOnItemLongClickListener(this);
	}

	/**
	 * The colour change is posted to the Handler rather than applied here; with flag true the view
	 * is also remembered as selectedView. The message is sent even when v is null.
	 */
	private void markCurrentItem(View v, boolean flag) {

		if(DBG) Log.v(LOG_TAG, "markCurrentItem (" + flag);

		if(v==null)
			Log.w(LOG_TAG, "View is not found !!");

		Message msg = new Message();
		msg.obj = v;
		msg.what = WM_MARK_CURRENT_ITEM;
		if (flag) {
			msg.arg1 = 1;
			selectedView = v;
		}
		else
			msg.arg1 = 0;
		mHandler.sendMessage(msg);
	}

	private void updateResult() {
		String result;
		// Only counts above one use total_record2: 3 records show "3 " plus total_record2, while 0
		// or 1 use total_record1.
		if (mRecords.size() > 1)
			result = mRecords.size() + " "+getString(R.string.total_record2);
		else
			result = mRecords.size() + " "+getString(R.string.total_record1);
		messageBar.setText(result);
	}

	/**
	 * Replaced by each new editor; mGiveBackOnClickListener and the Done handler both read it.
	 */
	private CheckBox cbIsDone = null;

	/**
	 * Must run after showEventEditor has assigned the four buttons and both Time objects. Each
	 * click listener opens a picker seeded from the same Time object it will later change.
	 */
	private void populateWhen() {
		long startMillis = mStartTime.toMillis(false /* use isDst */);
		long endMillis = mEndTime.toMillis(false /* use isDst */);

		setDate(mStartDateButton, startMillis);
		setDate(mEndDateButton, endMillis);
		setTime(mStartTimeButton, startMillis);
		setTime(mEndTimeButton, endMillis);

		mStartDateButton.setOnClickListener(new DateClickListener(mStartTime));
		mEndDateButton.setOnClickListener(new DateClickListener(mEndTime));
		mStartTimeButton.setOnClickListener(new TimeClickListener(mStartTime));
		mEndTimeButton.setOnClickListener(new TimeClickListener(mEndTime));
	}

	private OnClickListener mGiveBackOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Checking the box stamps the end as now and refreshes both end buttons; unchecking
			// leaves the end time as it was.
			if (cbIsDone.isChecked()) {
				mEndTime.setToNow();
				long endMillis = mEndTime.toMillis(false /* use isDst */);
				setDate(mEndDateButton, endMillis);
				setTime(mEndTimeButton, endMillis);			
			}
		}
	};

	/**
	 * record is dereferenced only for EDIT_TYPE_UPDATE and may be null for an add. A fresh layout
	 * is inflated each time and its widgets are stored in shared fields, so only the newest editor
	 * is wired to the pickers.
	 */
	private void showEventEditor(final int editType, final CirculationRecord record) {

		LayoutInflater factory = LayoutInflater.from(mContext);

		final View entryView = factory.inflate(R.layout.record_editor, null);

		cbIsDone = (CheckBox) entryView.findViewById(R.id.checkbox_issue_done);
		cbIsDone.setOnClickListener(mGiveBackOnClickListener);
		cbIsDone.setChecked(false);

		final EditText editWhom = (EditText) entryView.findViewById(R.id.whom);
		final EditText editEventName = (EditText) entryView.findViewById(R.id.title);
		final Spinner actionSelector = (Spinner) entryView.findViewById(R.id.event_action);

		mStartDateButton = (Button) entryView.findViewById(R.id.start_date);
		mStartTimeButton = (Button) entryView.findViewById(R.id.start_time);
		mEndDateButton = (Button) entryView.findViewById(R.id.end_date);
		mEndTimeButton = (Button) entryView.findViewById(R.id.end_time);

		mStartTime = new Time();
		mEndTime = new Time();

		// An add starts and ends now; an update copies the stored fields, using actionType
		// directly as the spinner position.
		switch (editType) {
		case EDIT_TYPE_ADD:
			mStartTime.setToNow();
			mEndTime.setToNow();
			break;

		case EDIT_TYPE_UPDATE:
			mStartTime.set(record.date);
			mEndTime.set(record.dueDate);
			actionSelector.setSelection(record.actionType);
			cbIsDone.setChecked(record.done);
			editWhom.setText(record.lentByWhom);
			editEventName.setText(record.description);
			break;

		default:
			break;
		}

		populateWhen();

		CharSequence title;
		if (editType == EDIT_TYPE_ADD) {
			title = getText(R.string.title_record) + " - " + getText(R.string.edit_type_add);
		}
		else if (editType == EDIT_TYPE_UPDATE) {
			title = getText(R.string.title_record) + " - " + getText(R.string.edit_type_update);
		}
		else {
			title = getText(R.string.title_record);
		}

		// setCancelable(false) means the back key cannot close the dialog; only Done or Don't save
		// can close it.
		recordDialog = new AlertDialog.Builder(mContext)
		.setTitle(title)
		.setView(entryView)
		.setCancelable(false)
		.setPositiveButton(R.string.menu_done,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				if(DBG) Log.d(LOG_TAG, "OoO onClick");

				// Read at click time from the shared Time objects, so any picker changes are
				// included.
				long startMillis = mStartTime.toMillis(false);
				long endMillis = mEndTime.toMillis(false);

				// The spinner position is stored as the action type; RecordsAdapter shows position
				// 0 and position 1 with different images.
				int actionType = actionSelector.getSelectedItemPosition();

				CirculationRecord mRecord = new CirculationRecord();

				// An update carries the stored _id over; a new record gets its _id from the insert.
				if (record != null)
					mRecord._id = record._id;
				mRecord.date = startMillis;
				mRecord.actionType = actionType;
				mRecord.lentByWhom = editWhom.getText().toString();
				mRecord.description = editEventName.getText().toString();
				mRecord.dueDate = endMillis;
				mRecord.done = cbIsDone.isChecked();

				switch (editType) {
				case EDIT_TYPE_ADD:
					handleRecord(mRecord, EDIT_TYPE_ADD);
					break;

				case EDIT_TYPE_UPDATE:
					handleRecord(mRecord, EDIT_TYPE_UPDATE);
					break;
				}
				if(recordDialog!=null)
					recordDialog.dismiss();
			}

		})
		.setNegativeButton(R.string.menu_do_not_save,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				if(DBG) Log.d(LOG_TAG, "OoO onClick");
				
				// Only an update has a highlighted row to clear; an add never marks one.
				if (selectedView != null && editType == EDIT_TYPE_UPDATE) {
					markCurrentItem(selectedView, false);
				}
				if(recordDialog!=null)
					recordDialog.dismiss();
			}
		})
		.show();
	}

	/**
	 * mView is the button that opened the picker, compared by reference with mStartDateButton to
	 * tell a start-date edit from an end-date edit.
	 */
	private class DateListener implements OnDateSetListener {
		View mView;

		public DateListener(View view) {
			mView = view;
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			Time startTime = mStartTime;
			Time endTime = mEndTime;
			long startMillis;
			long endMillis;

			if (mView == mStartDateButton) {
				// Cache the member variables locally to avoid inner class overhead. 
				// Find the difference in date between the current start and end dates. 
				int yearDuration = endTime.year - startTime.year;
				// Example: start 1 March, end 4 March gives durations 0, 0 and 3; picking 30 March
				// as the start sets the end day to 33, which normalize turns into 2 April.
				int monthDuration = endTime.month - startTime.month;
				int monthDayDuration = endTime.monthDay - startTime.monthDay;

				// Set the start date to the new date. Normalize as we go along to update the weekDay field that is used
				// update the end date.
				startTime.year = year;
				startTime.month = month;
				startTime.monthDay = day;
				startMillis = startTime.normalize(true);

				// Update the end date by adding the date difference that we calculated above to the new start date.
				// Normalize returns the millis since January 1, 1970 (Unix time).
				endTime.year = year + yearDuration;
				endTime.month = month + monthDuration;
				endTime.monthDay = day + monthDayDuration;
				endMillis = endTime.normalize(true);
			} else {
				// Cache the start date. Set the end date to the new date
				startMillis = startTime.toMillis(true);
				// Only the end moves here; the start stays as it is.
				endTime.year = year;
				endTime.month = month;
				endTime.monthDay = day;
				endMillis = endTime.normalize(true);

				// If the end date is before the start date, set the end date to the start date.
				if (endTime.before(startTime)) {
					endTime.set(startTime);
					endMillis = startMillis;
				}
			}

			// Only the end time text is refreshed because the clamp can change it, while a date
			// pick never changes the start's hour.
			setDate(mStartDateButton, startMillis);
			setDate(mEndDateButton, endMillis);
			setTime(mEndTimeButton, endMillis);
		}
	}

	/**
	 * Like DateListener, but shifts the end by the hour and minute gap when the start moves.
	 */
	private class TimeListener implements OnTimeSetListener {
		private View mView;

		public TimeListener(View view) {
			mView = view;
		}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Time startTime = mStartTime;
			Time endTime = mEndTime;
			long startMillis;

			if (mView == mStartTimeButton) {
				// Find the difference in hours and minutes between the current start and end times.
				int hourDuration = endTime.hour - startTime.hour;
				int minuteDuration = endTime.minute - startTime.minute;

				// Set the start hour to the new hour, and normalize the time.
				startTime.hour = hourOfDay;
				startTime.minute = minute;
				startMillis = startTime.normalize(true);

				// Set the end hour to the new start hour + the difference in hours.
				endTime.hour = hourOfDay + hourDuration;
				endTime.minute = minute + minuteDuration;
			} else {
				// Cache the start millis. Set the new end hour & minute. 
				startMillis = startTime.toMillis(true);
				endTime.hour = hourOfDay;
				endTime.minute = minute;

				// If the end time is before start time, move it to the day after the start date.
				if (endTime.before(startTime)) {
					// Example: start 22:00, picking 08:00 as the end on the same date puts the end
					// at 08:00 on the day after the start date.
					endTime.monthDay = startTime.monthDay + 1;
				}
			}

			// One normalize serves both branches and carries any overflowing hour, minute or day
			// into the date fields.
			long endMillis = endTime.normalize(true);

			// The end date is refreshed too, because a time change can roll the end into another
			// day.
			setDate(mEndDateButton, endMillis);
			setTime(mStartTimeButton, startMillis);
			setTime(mEndTimeButton, endMillis);
		}
	}

	private void setDate(TextView view, long millis) {
		// Gives a locale-formatted date with year, an abbreviated weekday and an abbreviated
		// month.
		int flags = DateUtils.FORMAT_SHOW_DATE 
		| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
		| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
		view.setText(DateUtils.formatDateTime(this, millis, flags));
	}

	private void setTime(TextView view, long millis) {
		int flags = DateUtils.FORMAT_SHOW_TIME;
		// Follows the device's 12- or 24-hour setting.
		if (DateFormat.is24HourFormat(this)) {
			flags |= DateUtils.FORMAT_24HOUR;
		}

		view.setText(DateUtils.formatDateTime(this, millis, flags));
	}

	private class DateClickListener implements OnClickListener {
		/**
		 * The Time object captured by populateWhen, whose year, month and day seed the picker.
		 */
		private Time mTime;

		public DateClickListener(Time time) {
			mTime = time;
		}

		public void onClick(View v) {
			// The clicked button is passed on so DateListener knows whether the start or the end
			// was chosen.
			new DatePickerDialog(mContext, new DateListener(v), mTime.year, mTime.month, mTime.monthDay).show();
		}
	}

	private class TimeClickListener implements OnClickListener {
		private Time mTime;

		public TimeClickListener(Time time) {
			mTime = time;
		}

		public void onClick(View v) {
			// The picker starts at the current hour and minute and follows the device's 24-hour
			// setting.
			new TimePickerDialog(mContext, new TimeListener(v), mTime.hour, mTime.minute,
					DateFormat.is24HourFormat(mContext)).show();
		}
	}

	protected void onResume() {
		super.onResume();

		if(DBG) Log.v(LOG_TAG, "onResume !");
	}

	protected void onPause() {
		super.onPause();

		if(DBG) Log.v(LOG_TAG, "onPause !");
	}

	protected void onStop() {
		super.onStop();

		if(DBG) Log.v(LOG_TAG, "onStop !");
	}

	protected void onDestroy() {
		super.onDestroy();

		if(DBG) Log.v(LOG_TAG, "onDestroy !");
		// Closes the static helper created in onCreate.
		mDbHelper.close();
	}

	private void handleRecord(CirculationRecord mRecord, int OPERATION_TYPE) {

		// Stops add, insert and remove from refreshing the list one at a time; the single
		// notifyDataSetChanged at the end refreshes it once.
		mRecordsAdapter.setNotifyOnChange(false);

		switch (OPERATION_TYPE) {
		case EDIT_TYPE_ADD:
			// The adapter was built on mRecords, so adding or removing here also changes the list
			// that updateResult() counts.
			// The new row id is kept, so a later update in this run finds the row by _id.
			mRecord._id = (int) mDbHelper.insert(mRecord.date, mRecord.actionType, mRecord.lentByWhom,
					mRecord.description, mRecord.dueDate, mRecord.done);
			mRecordsAdapter.add(mRecord);
			break;

		case EDIT_TYPE_UPDATE:	
			// The row is found by the _id copied over in the Done handler.
			mDbHelper.update(mRecord._id, mRecord.date, mRecord.actionType, mRecord.lentByWhom,
					mRecord.description, mRecord.dueDate, mRecord.done);
			markCurrentItem(selectedView, false);
			// Inserting first keeps the old record's position valid. Example: old record at 2, new
			// one goes to 2, old shifts to 3 and is then removed, so the edited record keeps its
			// place in the list.
			mRecordsAdapter.insert(mRecord, mRecordsAdapter.getPosition(willUpdateRecord));
			mRecordsAdapter.remove(willUpdateRecord);
			blinkNewItem();
			break;

		case EDIT_TYPE_DELETE:
			// The delete matches the stored row by its start date, not by _id.
			mDbHelper.delete(mRecord.date, mRecord.actionType, mRecord.lentByWhom,
					mRecord.description, mRecord.dueDate, mRecord.done);
			markCurrentItem(selectedView, false);
			mRecordsAdapter.remove(mRecord);
			break;

		default:
			break;
		}

		mRecordsAdapter.notifyDataSetChanged();
		// The count is refreshed through the Handler, after the adapter changes above.
		mHandler.sendEmptyMessage(WM_UPDATE_RESULT);
	}

	// Builds the blink message for the selected item; it is not sent.
	private void blinkNewItem() {
		Message msg = new Message();
		msg.what = WM_BLINK_CURRENT_TTEM;
		msg.obj = selectedView;
	}

	/**
	 * Resource id 0 is passed because getView inflates R.layout.record itself.
	 */
	private class RecordsAdapter extends ArrayAdapter<CirculationRecord> {
		public RecordsAdapter(Context context, ArrayList<CirculationRecord> records) {
			super(context, 0, records);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads mRecords directly; it is the same list the adapter was built on, so positions
			// match.
			CirculationRecord info = mRecords.get(position);

			// Reuses a recycled row when one is given and inflates only when none is.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.record, parent, false);
			}

			ImageView imgIsDone = (ImageView) convertView.findViewById(R.id.record_done);

			if (info.done)
				imgIsDone.setImageResource(R.drawable.btn_check_buttonless_on);
			else
				imgIsDone.setImageResource(R.drawable.btn_check_buttonless_off);

			TextView textView;

			textView = (TextView) convertView.findViewById(R.id.record_date);
			setDate(textView, info.date);

			textView = (TextView) convertView.findViewById(R.id.record_time);
			setTime(textView, info.date);

			textView = (TextView) convertView.findViewById(R.id.record_due_date);
			setDate(textView, info.dueDate);

			textView = (TextView) convertView.findViewById(R.id.record_due_time);
			setTime(textView, info.dueDate);

			textView = (TextView) convertView.findViewById(R.id.record_title);
			// Appending "" shows a null description as the text "null".
			textView.setText(info.description+"");

			ImageView actionPic = (ImageView) convertView.findViewById(R.id.record_action);

			// Action types other than 0 and 1 leave the image as it was, which on a recycled row
			// is the previous record's picture.
			switch (info.actionType) {
			//借入
			case 0:
				actionPic.setImageResource(R.drawable.pic_in);
				break;
				//借出
			case 1:
				actionPic.setImageResource(R.drawable.pic_out);
				break;
			}

			textView = (TextView) convertView.findViewById(R.id.record_whom);
			textView.setText(info.lentByWhom+"");

			return convertView;
		}
	}

	private class onRecordClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if(DBG) Log.v(LOG_TAG, "onItemClick(");

			CirculationRecord record = (CirculationRecord)parent.getItemAtPosition(position);
			// Kept so handleRecord can find and replace this exact object after the edit.
			willUpdateRecord = record;
			markCurrentItem(view, true);
			showEventEditor(EDIT_TYPE_UPDATE, record); 
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		if(DBG) Log.v(LOG_TAG, "onItemLongClick !");

		// Final so the delete handler below can use it after this method returns.
		final CirculationRecord record = (CirculationRecord)parent.getItemAtPosition(position);

		markCurrentItem(view, true);

		new AlertDialog.Builder(mContext)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.dialog_msg_delete_item)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				handleRecord(record, EDIT_TYPE_DELETE);
			}
		})
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				// Cancel only clears the highlight; nothing is deleted.
				markCurrentItem(selectedView, false);
			}
		})
		.show();

		// Returning true consumes the long click, so lifting the finger does not also open the editor.
		return true;
	}

	/**
	 * Runs the database read on a background thread and fills the shared mRecords list in place.
	 */
	public class LoadRecordTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {

			if(DBG) Log.v(LOG_TAG, "doInBackground (");

			mDbHelper.select();
			Cursor searchCursor = mDbHelper.getRecords();

			if(DBG) Log.v(LOG_TAG, "total count(" + searchCursor.getCount());

			// Get data from database
			int totalRecord = searchCursor.getCount();

			if (mRecords == null)
				mRecords = new ArrayList<CirculationRecord>(totalRecord);

			// Cleared instead of replaced, so an adapter already wrapping this list still sees the
			// same object.
			mRecords.clear();

			// The first row is read before any moveToNext, so this relies on getRecords returning
			// a cursor already on its first row.
			for (int i=0; i<totalRecord; i++) {

				CirculationRecord record = new CirculationRecord();

				record._id =  Integer.parseInt(searchCursor.getString(0));
				record.date = Long.parseLong(searchCursor.getString(1));
				if(DBG) Log.d(LOG_TAG, searchCursor.getString(6));
				// Column 6 counts as done when it reads "1" or "true" in any case; any other value
				// means not done.
				if(searchCursor.getString(6).equals("1") || searchCursor.getString(6).equalsIgnoreCase("true"))
					record.done = true;
				else
					record.done = false;
				// Columns are read by position: 0 id, 1 start date, 2 action, 3 whom, 4
				// description, 5 due date, 6 done.
				record.lentByWhom = searchCursor.getString(3);
				record.description = searchCursor.getString(4);
				record.dueDate = Long.parseLong(searchCursor.getString(5));
				record.actionType = Integer.parseInt(searchCursor.getString(2));

				mRecords.add(record);
				Log.v(LOG_TAG, "record(  "+ record.date + ","+  record.actionType
						+ "," + record.lentByWhom + "," + record.description
						+ "," + record.dueDate + "," + record.done);
				searchCursor.moveToNext();
			}

			// Hands binding and dialog dismissal back to the UI thread through the Handler.
			mHandler.sendEmptyMessage(WM_LOADING_COMPLETE);
			return null;
		}
	}
}
