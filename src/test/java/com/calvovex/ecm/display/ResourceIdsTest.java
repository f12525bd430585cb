package com.calvovex.ecm.display;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every id of the checked-in R classes names the same type and entry in the resource table. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void checkedInIdsMatchResourceTable() throws Exception {
		int checked = check(R.class, null) + check(com.weibo.android.R.class, "cfslatesttopArea");
		assertEquals(2 * 718, checked);
	}

	/** weibo's R names id 0x7f090050 cfslatesttopArea; the table holds display's name for it. */
	private int check(Class<?> r, String alias) throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
		for (Class<?> type : r.getClasses()) {
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				assertEquals(f.toString(), type.getSimpleName(), res.getResourceTypeName(id));
				String expected = f.getName().equals(alias) ? "confslatesttopArea" : f.getName();
				assertEquals(f.toString(), expected, res.getResourceEntryName(id));
				count++;
			}
		}
		return count;
	}
}
