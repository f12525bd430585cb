/*
 * Drives the balance, recharge and plan-purchase screens as a user would, through the ScreenTest
 * helpers and the shared in-memory conference server. Each test registers a fresh account, logs
 * the Account singleton in, starts a screen with an intent built by MoreInfoTest.opening, then
 * clicks views and reads the dialogs and toasts that follow. Recharge issues an order but never
 * credits anything. Plan purchase is checked against the balance, and the screens must not block
 * while the server stalls.
 */
package com.calvovex.ecm.display;

import static com.calvovex.ecm.display.MoreInfoTest.opening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Spinner;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.service.action.AccountAction;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Balance and plan, recharge (billing that never completes) and plan purchase. */
public class PurchaseTest extends ScreenTest {

	@Test
	public void buyAndRechargeShowsBalanceAndNoPlanThenOpensRecharge() {
		loginAs(newAccount());
		AccountBuyAndRecharge buy = start(AccountBuyAndRecharge.class,
				opening(AccountBuyAndRecharge.class, MoreInfo.class));
		// The plan text arrives from a server reply, so the test polls instead of reading it once;
		// a new account has no plan.
		waitUntil(() -> "(未订购)".equals(text(buy, R.id.packageShow)));
		// Every new account on the server starts with a zero balance.
		assertEquals("帐户余额：0元", text(buy, R.id.moneyShow));
		click(buy, R.id.accountRecharge);
		assertEquals(AccountRecharge.class.getName(), started(nextStarted(buy)));
	}

	@Test
	public void rechargeNeedsAnAmountThenGetsAnOrderAndEndsUnpaid() {
		String name = newAccount();
		loginAs(name);
		AccountRecharge pay = start(AccountRecharge.class, opening(AccountRecharge.class, AccountBuyAndRecharge.class));
		click(pay, R.id.packageInstruction);
		assertTrue(dialogMessage().contains("充值与套餐说明"));
		// Dismissing it keeps the next dialogMessage from finding this dialog again as the newest
		// one.
		ShadowDialog.getLatestDialog().dismiss();
		click(pay, R.id.ButtonNext);
		assertEquals(pay.getString(R.string.selectMoneyPlease), dialogMessage());
		// With no amount picked, the screen prompts before any order request reaches the server.
		assertEquals(Collections.emptyList(), server.orders(name));
		click(pay, R.id.Button100);
		assertTrue(pay.findViewById(R.id.Button100).isSelected());
		click(pay, R.id.ButtonNext);
		// Picking 100 lets exactly one order through, but payment never arrives, so the screen
		// ends with the failure toast.
		assertEquals(1, server.orders(name).size());
		assertEquals(pay.getString(R.string.remote_call_failed), toast());
		Account acc = Account.getInstance();
		// A fresh user-info call shows the order credited nothing.
		new AccountAction().getUserInfo(acc);
		assertEquals("0", acc.getbalance());
	}

	@Test
	public void packageSelectListsPlansAndBuysOnlyWithEnoughBalance() throws Exception {
		String name = newAccount();
		loginAs(name);
		AccountPackageSelect select = start(AccountPackageSelect.class,
				opening(AccountPackageSelect.class, AccountBuyAndRecharge.class));
		Spinner plans = (Spinner) select.findViewById(R.id.spinner1);
		// The spinner's adapter is set only after the catalogue reply.
		waitUntil(() -> plans.getAdapter() != null);
		assertEquals(3, plans.getCount());
		assertEquals("  99元/月      600分钟外呼(限5方)", plans.getItemAtPosition(0));
		assertTrue(text(select, R.id.PackageDescript).startsWith("  99元/月      600分钟外呼(限5方)\n199元/月"));
		click(select, R.id.ButtonNext);
		assertEquals("套餐生效时间确认", dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// With balance 0, the cheapest plan (99) cannot be bought.
		assertEquals(select.getString(R.string.balanceNotEnoughMsg), dialogMessage());

		// After buying the 99 plan, 100 leaves 1, checked below.
		server.creditBalance(name, 100);
		click(select, R.id.ButtonNext);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("订购成功", dialogMessage());
		AccountBuyAndRecharge buy = start(AccountBuyAndRecharge.class,
				opening(AccountBuyAndRecharge.class, MoreInfo.class));
		waitUntil(() -> "99元/月".equals(text(buy, R.id.packageShow)));
		assertEquals("帐户余额：1元", text(buy, R.id.moneyShow));

		click(select, R.id.ButtonNext);
		assertEquals("套餐变更下月生效，确定变更？", dialogMessage());
		// A server read gives up after 3 s, so a step under 2 s shows the call ran off the main
		// thread.
		long ms = withStalledServer(() -> clickDialogButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue("the screen waited for the server", ms < 2000);
		ms = withStalledServer(() -> start(AccountPackageSelect.class,
				opening(AccountPackageSelect.class, AccountBuyAndRecharge.class)));
		assertTrue("the screen waited for the server", ms < 2000);
	}
}
