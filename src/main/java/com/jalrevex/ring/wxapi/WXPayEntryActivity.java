/*
 * Activity that WeChat Pay opens with its answer. It shows nothing and forwards only pay results.
 */
package com.jalrevex.ring.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.jalrevex.ring.scc.android.PayUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat Pay answers here; the outcome goes to PayUtils.handlePayOutcome. */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK reads the launching intent and reports through onReq or onResp; the activity
		// then finishes at once.
		WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Other response types are ignored. Any error code other than success or user cancel
		// reaches PayUtils as two false flags.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			PayUtils.handlePayOutcome(resp.errCode == BaseResp.ErrCode.ERR_OK,
					resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL);
		}
	}
}
