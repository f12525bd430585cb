/*
 * Maps server result codes to message resources through MessageConvert.getMessage.
 */
package com.calvovex.ecm.service.config;

import static org.junit.Assert.assertEquals;

import com.weibo.android.R;

import org.junit.Test;

/** Server codes the login and registration screens turn into messages. */
public class MessageConvertTest {

	@Test
	public void codesMapToTheirMessagesAndUnknownOnesToFailure() {
		assertEquals(R.string.sessionInvalidMsg, MessageConvert.getMessage("-1002"));
		assertEquals(R.string.userNameExist, MessageConvert.getMessage("-1021"));
		assertEquals(R.string.netUnreachMsg, MessageConvert.getMessage("-501"));
		// An unknown code and null both fall back to failMsg instead of throwing.
		assertEquals(R.string.failMsg, MessageConvert.getMessage("-4242"));
		assertEquals(R.string.failMsg, MessageConvert.getMessage(null));
	}
}
