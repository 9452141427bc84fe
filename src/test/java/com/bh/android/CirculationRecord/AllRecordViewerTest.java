/*
 * Drives the AllRecordViewer screen end to end under Robolectric. Each test launches it through
 * the package's launch intent and waits for the record list to bind. It then works the add button,
 * the editor dialog, the date and time pickers, row clicks and long presses, and the options menu
 * as a user would. Results are checked on screen, through row texts, row background colours, row
 * images and the record count line. They are also checked in storage, by reading back through a
 * new RecordDBHelper keyed by a record's start time in milliseconds.
 */
package com.bh.android.CirculationRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllRecordViewerTest {

	// The ids AllRecordViewer gives its options menu items
	private static final int MENU_ITEM_VIEW_MORE_APPS = 0;
	private static final int MENU_ITEM_ABOUT = 1;

	/**
	 * The tests' own RecordDBHelper instances are built on the application context and read the
	 * records the activity writes, as the add, edit and delete tests check.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private static void idle() {
		// Runs every task already queued on the main looper, such as results posted back after a
		// click or a background load; without it those stay pending and assertions see the old
		// state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calendar months are zero-based, so month 2 is the third month of the year.
	 */
	private static long millis(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current seconds and milliseconds, so equal arguments give equal values
		// and stored start times can be looked up exactly.
		calendar.clear();
		calendar.set(year, month, day, hour, minute);
		return calendar.getTimeInMillis();
	}

	/** Starts the launcher activity and waits for LoadRecordTask to bind the list. */
	private AllRecordViewer start() throws InterruptedException {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails early if the launcher entry resolves to some other activity.
		assertEquals(AllRecordViewer.class.getName(), launch.getComponent().getClassName());
		AllRecordViewer activity = Robolectric.buildActivity(AllRecordViewer.class, launch).setup().get();
		ListView list = list(activity);
		// Polls at most 500 times, about five seconds: the sleep gives the background load time
		// and idle() delivers what it posts back; if the adapter never appears the method still
		// returns, and later assertions fail.
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		return activity;
	}

	/** Opens the editor with the add control at the given time. */
	private AlertDialog openAddEditor(AllRecordViewer activity, long now) {
		// The editor takes its default start time from this clock, which is why stored(now) later
		// finds the saved record.
		SystemClock.setCurrentTimeMillis(now);
		activity.findViewById(R.id.add_new_record).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void add(AllRecordViewer activity, long now, int action, String whom, String what) {
		save(openAddEditor(activity, now), action, whom, what);
	}

	/** Fills the editor and presses Done. */
	private static void save(AlertDialog editor, int action, String whom, String what) {
		((Spinner) editor.findViewById(R.id.event_action)).setSelection(action);
		((EditText) editor.findViewById(R.id.whom)).setText(whom);
		((EditText) editor.findViewById(R.id.title)).setText(what);
		// The action argument is a spinner position; in the rows, 1 later shows as pic_out and 0
		// as pic_in.
		click(editor, DialogInterface.BUTTON_POSITIVE);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling after the press lets the dialog's handling, such as saving and refreshing the
		// list, finish before the caller asserts.
		idle();
	}

	private static ListView list(AllRecordViewer activity) {
		return activity.findViewById(R.id.list_all_record);
	}

	/** Lets the window lay the list out, as a screen would, and returns the row's view. */
	private static View row(AllRecordViewer activity, int position) {
		// Running 100 ms of looper time lets pending layout happen; only visible rows have child
		// views, so the child index is the position minus the first visible position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = list(activity);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int background(View view) {
		// Throws ClassCastException if the background is not a plain colour; the tests expect
		// white 0xFFFFFFFF normally and yellow 0xFFFFFF00 while a row is being edited or asked
		// about.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private Cursor stored(long startDate) {
		// Each call opens a new helper and looks records up by start time as a decimal string.
		// Tests read columns straight away without moving the cursor, so they expect it on its
		// first row: column 2 is the action, 3 whom, 4 title, 5 end time.
		return new RecordDBHelper(context).getHistory(String.valueOf(startDate));
	}

	@Test
	public void startListsStoredRecordsBehindTheLoadingDialog() throws Exception {
		RecordDBHelper helper = new RecordDBHelper(context);
		helper.createDataBase();
		// Twenty records, one minute apart in start time, are stored before launch so the first
		// load must read them.
		for (int i = 0; i < 20; i++)
			helper.insert(i * 60000L, 0, "Amy" + i, "book", i * 60000L, false);

		AllRecordViewer activity = start();

		// The loading ProgressDialog is the first dialog shown, and it must be dismissed once the
		// list is bound.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertFalse(loading.isShowing());
		// Amy19 at row 19 means the list runs in ascending start order; a last visible position of
		// 19 means all 20 rows are laid out.
		assertEquals("Amy19", text(row(activity, 19), R.id.record_whom));
		assertEquals(19, list(activity).getLastVisiblePosition());
		String countLine = text(activity.getWindow().getDecorView(), R.id.total_records);
		System.out.println("AllRecordViewer shows: " + countLine);
		// The count line is plural for 20 but singular for 0 and 1, as the other tests expect.
		assertEquals("20 records", countLine);
	}

	@Test
	public void addStoresTheRecordAndShowsItsRow() throws Exception {
		AllRecordViewer activity = start();
		assertEquals("0 record", text(activity.getWindow().getDecorView(), R.id.total_records));
		long now = millis(2026, 2, 10, 10, 0);

		AlertDialog editor = openAddEditor(activity, now);
		// The title tells the add editor from the update editor that a row click opens.
		assertEquals("Record - Add", shadowOf(editor).getTitle().toString());
		save(editor, 1, "Amy", "book");

		Cursor cursor = stored(now);
		assertEquals(1, cursor.getCount());
		assertEquals(1, cursor.getInt(2));
		assertEquals("Amy", cursor.getString(3));
		assertEquals("book", cursor.getString(4));
		assertEquals("Amy", text(row(activity, 0), R.id.record_whom));
		assertEquals("book", text(row(activity, 0), R.id.record_title));
		assertEquals("1 record", text(activity.getWindow().getDecorView(), R.id.total_records));
	}

	@Test
	public void editingARecordAddedInThisRunStoresTheChange() throws Exception {
		AllRecordViewer activity = start();
		add(activity, millis(2026, 2, 10, 10, 0), 0, "Amy", "book");
		add(activity, millis(2026, 2, 11, 10, 0), 1, "Bob", "pen");

		View first = row(activity, 0);
		// A row click opens the Update editor filled from that record and keeps the row yellow
		// until the editor closes.
		list(activity).performItemClick(first, 0, 0);
		idle();
		assertEquals(0xFFFFFF00, background(first));
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Record - Update", shadowOf(editor).getTitle().toString());
		EditText whom = editor.findViewById(R.id.whom);
		assertEquals("Amy", whom.getText().toString());
		whom.setText("Ann");
		click(editor, DialogInterface.BUTTON_POSITIVE);

		assertEquals(0xFFFFFFFF, background(first));
		assertEquals("Ann", text(row(activity, 0), R.id.record_whom));
		assertEquals("Bob", text(row(activity, 1), R.id.record_whom));

		// A second launch reads from storage, so Ann there proves the edit was saved while the
		// title was kept.
		AllRecordViewer again = start();
		assertEquals("Ann", text(row(again, 0), R.id.record_whom));
		assertEquals("book", text(row(again, 0), R.id.record_title));
	}

	@Test
	public void doNotSaveStoresNothingAndClearsTheHighlight() throws Exception {
		AllRecordViewer activity = start();
		long first = millis(2026, 2, 10, 10, 0);
		AlertDialog editor = openAddEditor(activity, first);
		((EditText) editor.findViewById(R.id.whom)).setText("Amy");
		// Do not save on a new record leaves both storage and the list empty.
		click(editor, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, stored(first).getCount());
		assertEquals(0, list(activity).getCount());

		long second = millis(2026, 2, 11, 10, 0);
		add(activity, second, 0, "Bob", "pen");
		View row = row(activity, 0);
		list(activity).performItemClick(row, 0, 0);
		idle();
		editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.whom)).setText("Ann");
		// On an existing record it clears the highlight and leaves both the row and the stored
		// whom unchanged.
		click(editor, DialogInterface.BUTTON_NEGATIVE);

		assertEquals(0xFFFFFFFF, background(row));
		assertEquals("Bob", text(row, R.id.record_whom));
		assertEquals("Bob", stored(second).getString(3));
	}

	/** Presses the row as a finger does, for longer than a long press, and lifts it. */
	private static AlertDialog longPress(ListView list, View row) {
		long down = SystemClock.uptimeMillis();
		// The touch point sits 10 px inside the row, so the list hits that row.
		float x = row.getLeft() + 10, y = row.getTop() + 10;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for twice the long-press timeout lets the long-press callback fire before the
		// finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Waiting past the tap timeout lets pending tap handling settle, so the returned dialog is
		// the one the long press opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 100));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void longPressAsksAndDeletesOnOkOnly() throws Exception {
		AllRecordViewer activity = start();
		long first = millis(2026, 2, 10, 10, 0);
		long second = millis(2026, 2, 11, 10, 0);
		add(activity, first, 0, "Amy", "book");
		add(activity, second, 1, "Bob", "pen");
		ListView list = list(activity);

		View row = row(activity, 0);
		AlertDialog question = longPress(list, row);
		assertEquals(context.getString(R.string.dialog_msg_delete_item), shadowOf(question).getTitle().toString());
		assertEquals(0xFFFFFF00, background(row));
		// Cancelling clears the highlight and keeps both records.
		click(question, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0xFFFFFFFF, background(row));
		assertEquals(2, list.getCount());

		// Confirming deletes the first record, so Bob moves up to position 0.
		click(longPress(list, row), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertEquals("Bob", text(row(activity, 0), R.id.record_whom));
		assertEquals("1 record", text(activity.getWindow().getDecorView(), R.id.total_records));
		assertFalse(new RecordDBHelper(context).isExist(String.valueOf(first)));
		assertTrue(new RecordDBHelper(context).isExist(String.valueOf(second)));
	}

	private static void pickDate(AlertDialog editor, int button, int year, int month, int day) {
		editor.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The value goes in through the picker and its OK button, so the editor receives it
		// through its own listener.
		picker.updateDate(year, month, day);
		click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	private static void pickTime(AlertDialog editor, int button, int hour, int minute) {
		editor.findViewById(button).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void pickersKeepTheEndAfterTheStart() throws Exception {
		AllRecordViewer activity = start();
		AlertDialog editor = openAddEditor(activity, millis(2026, 2, 10, 10, 0));
		// The start is day 10 of month index 2 at 10:00; the end becomes day 12 at 11:30, a span
		// of 2 days 1 h 30 min.
		pickDate(editor, R.id.end_date, 2026, 2, 12);
		pickTime(editor, R.id.end_time, 11, 30);
		pickDate(editor, R.id.start_date, 2026, 3, 20);
		pickTime(editor, R.id.start_time, 11, 15);
		click(editor, DialogInterface.BUTTON_POSITIVE);
		// Moving the start to day 20 of month 3 at 11:15 keeps that span, so the stored end is day
		// 22 at 12:45.
		assertEquals(millis(2026, 3, 22, 12, 45), stored(millis(2026, 3, 20, 11, 15)).getLong(5));

		editor = openAddEditor(activity, millis(2026, 3, 25, 10, 0));
		// An end date before the start's is not kept: the end date field then shows the start's
		// date.
		pickDate(editor, R.id.end_date, 2026, 0, 1);
		assertEquals(text(editor.getWindow().getDecorView(), R.id.start_date),
				text(editor.getWindow().getDecorView(), R.id.end_date));
		pickTime(editor, R.id.end_time, 9, 30);
		click(editor, DialogInterface.BUTTON_POSITIVE);
		// With the start at 10:00, an end at 9:30 on the same day would come first, so the stored
		// end is 9:30 on the next day, day 26.
		assertEquals(millis(2026, 3, 26, 9, 30), stored(millis(2026, 3, 25, 10, 0)).getLong(5));
	}

	@Test
	public void doneBoxSetsTheEndToNowAndRowsShowTheirImages() throws Exception {
		AllRecordViewer activity = start();
		long borrowed = millis(2026, 2, 10, 10, 0);
		long now = millis(2026, 2, 12, 8, 15);
		AlertDialog editor = openAddEditor(activity, borrowed);
		((Spinner) editor.findViewById(R.id.event_action)).setSelection(1);
		// The clock moves after the editor opened, so the start stays at borrowed while ticking
		// the done box takes the end from the new time.
		SystemClock.setCurrentTimeMillis(now);
		editor.findViewById(R.id.checkbox_issue_done).performClick();
		click(editor, DialogInterface.BUTTON_POSITIVE);
		add(activity, millis(2026, 2, 13, 10, 0), 0, "Bob", "pen");

		Cursor cursor = stored(borrowed);
		assertEquals(now, cursor.getLong(5));
		// Checking a new launch as well shows the images come from stored values: the done record
		// with action 1 shows the checked box and pic_out, the open record with action 0 the
		// unchecked box and pic_in.
		for (AllRecordViewer viewer : new AllRecordViewer[] { activity, start() }) {
			assertImage(R.drawable.btn_check_buttonless_on, row(viewer, 0), R.id.record_done);
			assertImage(R.drawable.pic_out, row(viewer, 0), R.id.record_action);
			assertImage(R.drawable.btn_check_buttonless_off, row(viewer, 1), R.id.record_done);
			assertImage(R.drawable.pic_in, row(viewer, 1), R.id.record_action);
		}
	}

	private static void assertImage(int drawable, View row, int id) {
		// Compares the resource id the shown drawable was created from.
		assertEquals(drawable, shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutShowsTheVersionAndTheMailLink() throws Exception {
		AllRecordViewer activity = start();
		// Triggers the menu item by its id, as choosing it from the options menu would.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, MENU_ITEM_ABOUT, 0);
		idle();

		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.app_version));
		Spanned mail = (Spanned) ((TextView) about.findViewById(R.id.act_sendmail)).getText();
		URLSpan[] links = mail.getSpans(0, mail.length(), URLSpan.class);
		assertEquals(1, links.length);
		// The mail line must carry exactly one link, and it must be a mailto: link.
		assertTrue(links[0].getURL().startsWith("mailto:"));
	}

	@Test
	public void moreAppsSendsTheStoreSearchOrToastsWhenNothingHandlesIt() throws Exception {
		AllRecordViewer activity = start();
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, MENU_ITEM_VIEW_MORE_APPS, 0);
		// By default Robolectric records started intents without resolving them, so the first
		// press captures the market search intent.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("market", sent.getData().getScheme());
		assertTrue(sent.getData().toString().contains("search"));

		// With activity checking on, starting an intent nothing handles throws
		// ActivityNotFoundException, and the activity must answer with the activity_not_found
		// toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, MENU_ITEM_VIEW_MORE_APPS, 0);
		idle();
		assertEquals(context.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordsLastIntoANewStart() throws Exception {
		AllRecordViewer activity = start();
		add(activity, millis(2026, 2, 10, 10, 0), 0, "Amy", "book");
		// Finishing the first instance shows the second launch gets its record from storage.
		activity.finish();

		AllRecordViewer again = start();
		assertEquals(1, list(again).getCount());
		assertEquals("Amy", text(row(again, 0), R.id.record_whom));
	}
}
