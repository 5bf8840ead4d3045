/*
 * Receives WeChat's callback after an auth or share request and routes it. onCreate hands the
 * launching intent to the WeChat API, which calls onReq or onResp on this activity. A successful
 * auth whose state is "login" or "pay" passes the returned code to WXLogin, which finishes the
 * login over the network; any other success counts as a share. The appid is read from the "appid"
 * cookie that WXLogin.WxConf2 stores before it sends the auth request, so that request must run
 * first.
 */
package com.jalvinor.qingsu.wxapi;

import android.content.Context;
import android.os.Bundle;

import com.my.MyActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.ShareAction;

import tools.BarUtils;
import tools.MyToast;
import tools.Red;
import tools.User;

public class WXEntryActivity extends MyActivity implements IWXAPIEventHandler{
	
	private IWXAPI api ;
	public String appid = "YOUR_WX_APP_ID";
	Context context;
	
	User user;
	Red red;
	String openid = "";
	
	
	String code = "";
	String response = "";
   	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_redirect);
		context = this;
		
		user = new User(this);
		red = new Red(context);
	    
		//通过WXAPIFactory工厂，获取IWXAPI的实例
		
		appid = user.getCookie("appid");
	    api = WXAPIFactory.createWXAPI(this, appid, false);
	        api.handleIntent(getIntent(), this);
	    
	    wxLogin = new WXLogin(context);
	    
		BarUtils.setBarWhite(this);
    }
	WXLogin wxLogin;
	//微信发送请求到第三方应用时，会回调到该方法
    @Override
	public void onReq(BaseReq req) {
	    switch (req.getType()) {
	    default:
	        break;
	    }
	}

	//第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
	public void onResp(BaseResp resp) {
		
    	// Only auth responses carry a code and a state; for share responses both stay unset and
    	// state falls back to "", so the equals checks below never see null.
    	SendAuth.Resp _resp = resp instanceof SendAuth.Resp ? (SendAuth.Resp)resp : null;
    	String state = _resp != null ? _resp.state : null;
    	if (state == null) state = "";
    	wxLogin = new WXLogin(context);
    	
    	switch (resp.errCode) {
        	case BaseResp.ErrCode.ERR_OK: {
        		if (_resp != null) code = _resp.code;

                if (state.equals("login") || state.equals("pay")) {
                    wxLogin.Login(code);
                } else {
                    //代表分享行为！
                    new ShareAction().Do();
                }
                break;
        	}
            case BaseResp.ErrCode.ERR_USER_CANCEL:
	        	MyToast.show(context, "用户取消");

	        	if (WXRedirectActivity.WXRedirectActivity != null) WXRedirectActivity.WXRedirectActivity.finish();
	        	break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
	        	if (WXRedirectActivity.WXRedirectActivity != null) WXRedirectActivity.WXRedirectActivity.finish();
	        	MyToast.show(context, "用户拒绝");
	            break;
            default:
	            break;
        }
    	
    	// The activity closes for every result, including unknown error codes.
    	finish();
	    return;
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
}
