/*
 * Runs the account top-up screen: the user picks an amount, and the screen gets an order number
 * from the server, builds and RSA-signs an order string, and hands it to the mobile secure-payment
 * client. The amount buttons set chargeValue, and onClick reads it to request orderNo and
 * callbackURL. getOrderInfo must run only after those fields are filled. The payment result comes
 * back on the UI thread through mHandler as message 1, which closes the progress dialog opened in
 * onClick and verifies the returned signature. The back button and the back key both reopen the
 * screen named by the from_class extra.
 */
package com.calvovex.ecm.display;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovex.ecm.alipay.BaseHelper;
import com.calvovex.ecm.alipay.MobileSecurePayHelper;
import com.calvovex.ecm.alipay.MobileSecurePayer;
import com.calvovex.ecm.alipay.ResultChecker;
import com.calvovex.ecm.alipay.Rsa;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.display.model.NavModel;
import com.calvovex.ecm.service.action.AccountRechargeAction;
import com.calvovex.ecm.service.config.ServiceConfig;
import com.calvovex.ecm.utils.DialogUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRecharge extends BaseActivity implements
		View.OnClickListener {
	private static final int curNav = R.id.moreNav;
	public static String TAG = "AccountRecharge";
	private ProgressDialog mProgress = null;
	private String fromClass =null;
    private TextView packageInstruction =null;//套餐说明
    /**
     * Also marks "no amount chosen": onClick refuses to pay while the value is still this string,
     * and the amount buttons overwrite it.
     */
    private String chargeValue = "0.01"; 
    /**
     * Filled from the server's order reply in onClick and written into the order string as
     * notify_url.
     */
    private String callbackURL = null;
    private String orderNo = null;
    /**
     * These buttons act as a single-choice group; see the listeners in initView.
     */
    private int[] buttons = {
            R.id.Button50, R.id.Button100, R.id.Button200, R.id.Button500, R.id.Button1000
    };
    /**
     * Shared account instance sent with each order-number request.
     */
    private Account acc =Account.getInstance();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 监测安全支付服务是否被安装
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(AccountRecharge.this);
		// The result is ignored here; onClick repeats the check and stops the payment when the
		// client is absent.
		mspHelper.detectMobile_sp();
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alipay_recharge);
		
		// UI初始化
		initGlobal();		
		initView();
		bindListener();
	}

    public void initGlobal() {
		NavModel.bindNav(this, curNav);
	}
  
	public void initView() {
		
		packageInstruction = (TextView)findViewById(R.id.packageInstruction);
		packageInstruction.setOnClickListener(this);
		// 中央标题
		((TextView)findViewById(R.id.titleText)).setText(R.string.rechargeMoney);
		
		findViewById(R.id.saveBtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.ButtonNext).setOnClickListener(this);
		
		for (int i = 0; i < buttons.length; i++) {
        	// Each listener deselects every other amount button and selects the clicked one, so
        	// only one amount shows as selected.
        	findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View button) {
    				for(int i=0; i < buttons.length; i++) {
    					if(findViewById(buttons[i]) != button) {
    						findViewById(buttons[i]).setSelected(false);
    					}
    				}
					button.setSelected(true);
					// The amount is the button text minus its last character, for example a label
					// of "100" followed by one unit character yields "100".
					Button b = (Button)button;
					// 按钮文字去掉最后一个字符（单位）即为金额
					chargeValue = b.getText().subSequence(0, b.getText().length() - 1).toString();
    			}
            });
        }
		
		//返回键
		Intent fromIntent = getIntent(); 
		// from_class is a fully qualified class name used by the back button and the back key; the
		// "from" extra is a string resource id for the back button's label.
		fromClass = fromIntent.getStringExtra("from_class");
	    ((TextView)findViewById(R.id.goBackBtn)).setText(fromIntent.getIntExtra("from", 0));
	    super.initHeader();
	}
	
	public void bindListener() {
	 	findViewById(R.id.goBackBtn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
						// If the named class cannot be loaded, the stack trace is printed and this
						// screen stays open.
						Intent intent = new Intent(AccountRecharge.this,Class.forName(fromClass));
						startActivity(intent);
						finish();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}	 		
    	});
	}
	
	String getOutTradeNo() {
		return orderNo;
	}
	
	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	String getSignType() {
		return "sign_type=\"RSA\"";
	}
	
	/**
	 * get the characet which we use to encode
	 * 
	 */
	String getCharset() {
		return "charset=\"utf-8\"";
	}
	
	/**
	 * The signType argument is not read; the signature comes from Rsa.sign alone, and onClick
	 * URL-encodes it before appending it.
	 */
	String sign(String signType, String content) {
		String privateKey =
				"YOUR_RSA_PRIVATE_KEY";
		return Rsa.sign(content, privateKey);
	}
	
	
	/**
	 * 
	 *  关闭进度框
	 */
	void closeProgress() {
		try {
			// Nulling the field after dismissing means a second call does nothing.
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * 退出
	 */
	public void onDestroy() {
		super.onDestroy();
		
		Log.v(TAG, "onDestroy");
		try {
			mProgress.dismiss();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * 检测配置信息
	 */
	private boolean checkInfo() {
		String partner = "YOUR_PARTNER_ID";
		String seller = "YOUR_PARTNER_ID";
		
		// Returns true only when both partner and seller are non-empty.
		if ((partner != null && partner.length() > 0) &&
			(seller != null && seller.length() > 0))
			return true;
		
		return false;
	}
	
	/**
	 * 构造支付订单参数列表
	 * 
	 */
	String getOrderInfo() {
		// Builds key="value" pairs joined by "&" in the order partner, seller, out_trade_no,
		// subject, body, total_fee, notify_url; values are inserted unescaped, so for 100 the fee
		// part reads total_fee="100".
		String strOrderInfo = "partner=" + "\"" + "YOUR_PARTNER_ID" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\"" + "YOUR_PARTNER_ID" + "\"";
		strOrderInfo += "&";

		strOrderInfo += "out_trade_no=" + "\"" + getOutTradeNo() + "\"";
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + "示例移动会议充值" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + "示例移动会议充值" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"" + chargeValue + "\"";
		strOrderInfo += "&";
		strOrderInfo += "notify_url=" + "\"" + callbackURL + "\""; 

		
		return strOrderInfo;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch ( keyCode ){
		case KeyEvent.KEYCODE_BACK:
			// Rereads the extra from the intent instead of relying on the field set in initView.
			fromClass = this.getIntent().getStringExtra("from_class");
			try {
				Intent intent = new Intent(this,Class.forName(fromClass));
				startActivity(intent);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	//按钮监听
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.packageInstruction:
			AccountRegister.showAgreeDialog(this, "orderDeclare.html");
			break;
		default:
			// Any click other than the package instruction counts as a pay request, so an amount
			// must already be chosen.
			if(chargeValue.equals("0.01")){
				DialogUtils.showDialog(this, R.string.selectMoneyPlease);
				return;
			}
		
			// 监测安全支付服务是否被安装
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(AccountRecharge.this);
			boolean isMobile_spExist = mspHelper.detectMobile_sp();
			if (!isMobile_spExist)
				return;
			
			{
				try{
					if (!checkInfo()) {
						String str = "缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。";
						BaseHelper.showDialog(AccountRecharge.this,
								"提示",
								str,
								R.drawable.infoicon);
						return;
					}
                    // 向服务器申请订单号
                    AccountRechargeAction ara = new AccountRechargeAction();
                    // Asks the server for an order number for this account and amount; the JSON
                    // reply must carry result code "0", and any other code ends the click with no
                    // message.
                    String content = ara.getRechargeOrderNumber(acc, chargeValue);
                    try {
                        JSONObject jcontent = new JSONObject(content);
                        String resultCode = ServiceConfig.getResultCode(content);
                        if (!"0".equals(resultCode)) {
                            return;
                        }
                        //获取数据
                        callbackURL = jcontent.getString("callbackURL");
                        orderNo = jcontent.getString("orderId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

					// prepare the order info.
					// 准备订单信息
					String orderInfo = getOrderInfo();
					
					// 对订单做RSA 签名
					String signType = getSignType();
					// The signature covers exactly the string returned by getOrderInfo; the final
					// string appends &sign="..." and then the sign_type fragment after it.
					String strsign = sign(signType, orderInfo);
					
					// 对签名进行URL编码
					strsign = URLEncoder.encode(strsign);
					
					// 组装支付订单信息
					String info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&" + getSignType();
					
					// start the pay.
					// 调用pay方法进行支付
					MobileSecurePayer msp = new MobileSecurePayer();
					// Passes mHandler and message code 1, so the client's result arrives in
					// handleMessage under case 1.
					boolean bRet = msp.pay(info, mHandler, 1, this);
					
					// The progress dialog opens only when pay reports that it started, and
					// handleMessage closes it when the result arrives.
					if (bRet) {
						// show the progress bar to indicate that we have started paying.
						// 显示“正在支付”进度条
						closeProgress();
						mProgress = BaseHelper.showProgress(AccountRecharge.this, null, "正在支付", false, true);
					}
				}
				catch (Exception ex) {
					// Any exception in the order or payment steps ends in this toast.
					Toast.makeText(AccountRecharge.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}	  
	// the handler use to receive the pay result.
	// 这里接收支付结果，支付宝手机端同步通知
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;

				// Only code 1, the payment result sent by pay, is handled; other codes go straight
				// to the base handler.
				switch (msg.what) {
				case 1:
					closeProgress();

					BaseHelper.log(TAG, strRet);

					try {
						// 获取交易状态码
						String tradeStatus = "resultStatus=";
						// Takes the text between "resultStatus=" and ";memo=", so
						// "resultStatus=X;memo=Y" gives "X"; without ";memo=" the substring call
						// throws and the catch shows the raw result.
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf(";memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						// 先验签通知
						ResultChecker resultChecker = new ResultChecker(strRet);
						// A checkSign result of 1 means the signature did not verify and triggers
						// the warning dialog; other values show nothing.
						int retVal = resultChecker.checkSign();
						// 验签失败
						if (retVal == 1) {
							BaseHelper
									.showDialog(
											AccountRecharge.this,
											"提示",
											getResources()
													.getString(R.string.check_sign_failed),
											android.R.drawable.ic_dialog_alert);
						}

					} catch (Exception e) {
						// Parsing or verification errors fall back to showing the raw result
						// string in a dialog.
						e.printStackTrace();
						BaseHelper.showDialog(AccountRecharge.this, "提示", strRet,
								R.drawable.infoicon);
					}

					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public static class AlixOnCancelListener implements
			android.content.DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {

			// Turns a dialog cancel into a back-key press on the given activity with a null event;
			// on this screen that reopens the from_class screen.
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

}
