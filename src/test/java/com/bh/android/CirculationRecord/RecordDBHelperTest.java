/*
 * Checks RecordDBHelper's lookups by start time on a newly created database holding two records.
 */
package com.bh.android.CirculationRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordDBHelperTest {

	@Test
	public void looksUpRecordsByStartDate() throws Exception {
		RecordDBHelper helper = new RecordDBHelper(RuntimeEnvironment.getApplication());
		helper.createDataBase();
		helper.insert(41234L, 0, "Amy", "book", 50000L, false);
		helper.insert(99999L, 1, "Bob", "pen", 99999L, true);

		// isExist needs the whole start time: 1234 occurs inside 41234, yet it is not found.
		assertTrue(helper.isExist("41234"));
		assertFalse(helper.isExist("1234"));
		// getHistory, by contrast, is expected to match 123 inside 41234, giving only Amy's row
		// with the cursor already on it.
		Cursor history = helper.getHistory("123");
		assertEquals(1, history.getCount());
		assertEquals("Amy", history.getString(3));
		// select returns every stored record.
		assertEquals(2, helper.select().getCount());
	}
}
