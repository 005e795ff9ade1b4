package com.garnotra.client.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garnotra.client.android.R;
import com.garnotra.util.GarnotraException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An error without a text of its own (a server error with no "desc") still reads with its code. */
@RunWith(RobolectricTestRunner.class)
public class ErrorUtilsTest {

	@Test
	public void unmappedCodeWithoutMessageShowsUnknownServerError() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(context.getString(R.string.error_unknown_server_error) + " (500)",
				ErrorUtils.getErrorMessage(context, new GarnotraException((String) null, 500)));
	}
}
