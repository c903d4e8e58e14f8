/*
 * Summary panel showing today's year/month, day and weekday beside a WebView page of system
 * notices for the current organization and user. onActivityCreated reads the account values before
 * calling initView, because initView builds the page URL from them. initData then fills the date
 * fields from the current time.
 */
package com.evsara.education.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evsara.education.BaseFragment;
import com.evsara.education.R;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;

import java.util.Date;

public class PopSummaryFragment extends BaseFragment implements View.OnClickListener{
	private WebView detail_webView;

	private TextView tv_yearMonth;
	private TextView tv_day;
	private TextView tv_week;
	private TextView tv_introduce;

	private String uid;
    private String orgID;

	public PopSummaryFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pop_summary_layout, null);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Unlike MainFragment, a missing uid or orgID defaults to "0" here, and that value goes
		// into the URL.
		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "0");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "0");

        initView();
        initData();
    }

	public void initView() {
		tv_yearMonth = (TextView) getView().findViewById(R.id.tv_yearMonth);
		tv_day = (TextView) getView().findViewById(R.id.tv_day);
		tv_week = (TextView) getView().findViewById(R.id.tv_week);

		detail_webView = (WebView) getView().findViewById(R.id.detail_webView);
		// JavaScript is enabled for the page, and zoom and its controls are turned off.
		detail_webView.getSettings().setJavaScriptEnabled(true);
    	detail_webView.getSettings().setSupportZoom(false);
    	detail_webView.getSettings().setBuiltInZoomControls(false);

		// Both IDs are concatenated into the query string without encoding.
		String url = ParameterUtil.webServiceUrl+ "system/SystemNoticePage?orgID=" + orgID +"&userID=" + uid ;
		// Loading starts before the client is set. The client's overrides only call super, so they
		// add no handling of their own.
		detail_webView.loadUrl(url);
		detail_webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description,
                        failingUrl);
            }

		});
	}

	public void initData(){
		// One Date feeds all three fields, so they agree even when the call runs across midnight.
		Date nowDay = new Date();
		// Year and month are joined with "/", and DateUtils formats each part.
		tv_yearMonth.setText(DateUtils.formatDateYear(nowDay)+"/"+DateUtils.formatDateMonth(nowDay));
		tv_day.setText(DateUtils.formatDateDD(nowDay));
		tv_week.setText(DateUtils.getWeekOfDate(nowDay));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

}
