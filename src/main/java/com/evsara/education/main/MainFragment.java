/*
 * Home tab showing a grid of the apps the current user may open in the current organization, plus
 * tiles for notices, apps, news and a forum placeholder. onActivityCreated reads the account
 * values and must call initView before initData, because initData clears and refills the list and
 * adapter that initView creates. initData first shows the app list cached for the organization,
 * then requests the list from the web service, which on success overwrites both the cache and the
 * grid. Both paths pad the list with blank AppID "0" cells to fill whole rows of four. The scan
 * menu item starts CaptureActivity, and handleQRCode routes the scanned text.
 */
package com.evsara.education.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obrino.library.zxing.android.CaptureActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseFragment;
import com.evsara.education.R;
import com.evsara.education.application.AppMainActivity;
import com.evsara.education.application.adapter.AppItemAdapter;
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.contact.ContactDetailActivity;
import com.evsara.education.news.NewsListActivity;
import com.evsara.education.notice.NoticeListActivity;
import com.evsara.education.org.OrgInfoActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements View.OnClickListener{
	private static final int REQUEST_CODE_SCAN = 0;
	/**
	 * Static, so another screen can set it to 1 to make the next onResume of this fragment reload.
	 * initData resets it to 0.
	 */
	public static int intRefresh = 0;

	private LinearLayout ll_notice;
	private LinearLayout ll_app;
	private LinearLayout ll_forum;
	private LinearLayout ll_news;
	private NoScrollGridView grid_app;
    private String orgID;
    private String profileType;
    private String uid;

	private AppItemAdapter appAdapter;
	private List<Map<String,String>> mListApp;
    
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String DECODED_BITMAP_KEY = "codedBitmap";
    
	public MainFragment() {
		super();
	}
	
	@Override
	public void onResume() {
    	// On first display, onActivityCreated has already loaded the data, so a reload here
    	// happens only when the flag was raised.
    	if (intRefresh == 1) {
    		initData();
    	}
		super.onResume();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, null);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Missing values default to empty strings, except profileType, which defaults to "0".
		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        profileType = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0");

        initView();
        initData();
    }

	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		toolbar.setTitle(R.string.tab_app_la);
		toolbar.setVisibility(View.VISIBLE);	
        inflater.inflate(R.menu.menu_main, menu);
		super.onCreateOptionsMenu(menu, inflater); 
	}
	
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {   
        switch (item.getItemId()) {
        case R.id.action_scan:
			Intent intent = new Intent(getActivity(), CaptureActivity.class);
			// The result returns through onActivityResult under REQUEST_CODE_SCAN.
			startActivityForResult(intent, REQUEST_CODE_SCAN);
        	break;
        default:
        	break;
        }
        
        return super.onOptionsItemSelected(item);  
    }

	protected void initView() {
		grid_app = (NoScrollGridView) getView().findViewById(R.id.grid_app);
		grid_app.setOnItemClickListener(new AdapterView.OnItemClickListener( ) {
		    @Override
		    public void onItemClick(AdapterView<?> adapterView, View view,int position, long id)  {
				Map<String,String> map = mListApp.get(position);
				// AppID 为 "0" 的是补齐用的空白格
				if(!map.get("AppID").equals("0")){
					ServiceUtils.openApp(map, getActivity());
				}
		    }
		});
		// The adapter reads this same list object, so later code changes it in place and calls
		// notifyDataSetChanged rather than replacing it.
		mListApp = new ArrayList<Map<String,String>>();
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
    	// Passes a quarter of the screen width in pixels (1080 gives 270), matching the four cells
    	// per row used by fillBlankData.
    	appAdapter = new AppItemAdapter(getActivity(), mListApp, metric.widthPixels / 4);
		grid_app.setAdapter(appAdapter);
		
		ll_app = (LinearLayout) getView().findViewById(R.id.ll_app);
		ll_app.setOnClickListener(this);
		ll_notice = (LinearLayout) getView().findViewById(R.id.ll_notice);
		ll_notice.setOnClickListener(this);
		ll_forum = (LinearLayout) getView().findViewById(R.id.ll_forum);
		ll_forum.setOnClickListener(this);
		ll_news = (LinearLayout) getView().findViewById(R.id.ll_news);
		ll_news.setOnClickListener(this);
	}

	// 加载当前机构的服务列表（机构切换后 intRefresh 为 1，onResume 时重新加载）
	public void initData(){
		intRefresh = 0;
		orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
		profileType = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0");
		// Emptying the list first means that after a switch to an organization with no cache, the
		// previous organization's apps are not shown.
		mListApp.clear();
		appAdapter.notifyDataSetChanged();
		loadLocalData();
		getAppList();
	}



	private void loadLocalData() {
		// The dialog is dismissed here only when the cache parses. Otherwise it stays open until
		// getAppList reports success or failure.
		createDialog(getString(R.string.str_waiting_for_loading));
		String rel  = this.getPrivateXml(ParameterUtil.APP_LIST_MANAGEMENT_XML, orgID+"_appList", "");
		// Ten characters or fewer, including the empty default, count as no cache.
		if ( rel.length() > 10 ){
			JSONObject jo;
			try {
				jo = new JSONObject(rel);
				mListApp.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
				fillBlankData(mListApp,4);
				appAdapter.notifyDataSetChanged();
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//补齐空白位置
	private void fillBlankData(List<Map<String,String>> mList,int columns){
		// Example with 4 columns: 6 items make 2 rows, so 2 blanks are added for 8 cells. 8 items
		// add none, and an empty list adds none.
		int size = mList.size();
		int rows;
		if(size%columns==0){
			rows = size/columns;
		}else{
			rows = size/columns + 1;
		}
		for(int i=0;i<rows*columns-size;i++){
			Map<String,String> mMap = new HashMap<String,String>();
			mMap.put("AppID", "0");
			mList.add(mMap);
		}
	}
	
	//获取授权的APP列表
	private void getAppList() {
		final AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("orgID", orgID);
		params.put("userID", uid);
		params.put("profileType", profileType);
		// Sends the organization, user and profile type read by initData just before, plus
		// default=true.
		params.put("default", true);
		
		client.get(ParameterUtil.webServiceUrl + "application/GetAuthAppList", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if(dialog!=null){dialog.dismiss();}
				// A reply of ten characters or fewer leaves the cached grid in place.
				if (response.length() > 10) {
					// The raw response is stored before parsing, under the same orgID_appList key
					// that loadLocalData reads.
					setPrivateXml(ParameterUtil.APP_LIST_MANAGEMENT_XML, orgID+"_appList", response);

					JSONObject jsonNew;
					try {
						jsonNew = new JSONObject(response);
						List<Map<String,String>> mList = StringUtils.jsonStrToListMap(jsonNew.getString("list"));
						// The list is rebuilt from scratch, dropping the cached rows and their
						// padding before padding again.
						mListApp.clear();
						mListApp.addAll(mList);	
						fillBlankData(mListApp,4);
						appAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}						
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				// On failure the grid keeps whatever the cache supplied.
				if(dialog!=null){dialog.dismiss();}
				System.out.println("ERROR:" + error);
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_notice:
			intent = new Intent(getActivity(), NoticeListActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_app:
			intent = new Intent(getActivity(), AppMainActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_news:
			intent = new Intent(getActivity(), NewsListActivity.class);
			startActivity(intent);
			break;

		case R.id.ll_forum:
			// The forum tile only shows a coming-soon toast.
			makeToast(getContext(), getString(R.string.coming_soon), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code is accepted as long as data is present, and the scanned text is read
		// from the codedContent extra.
		if (requestCode == REQUEST_CODE_SCAN && data != null) {
			String qrCode = data.getStringExtra(DECODED_CONTENT_KEY);
			handleQRCode(qrCode);

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// 本站二维码的操作名取自 "?" 前路径的最后一段，参数取自 "?" 后第一个 "=" 之后的值
	public void handleQRCode(String qrCode){
		String [] data;
		String op;
		Intent intent;
		// The pattern needs a "?" with a later "=" and at least one character after it. Example: a
		// code containing ParameterUtil.url and ending in /OrgQR?orgID=42 gives op OrgQR and
		// passes 42. Any other op does nothing. If the value itself contains "=", only the text
		// before it is passed.
		if (qrCode.contains(ParameterUtil.url) && qrCode.matches("[^?]*\\?[^=]*=.+")){// 自定义二维码格式 -> 页面跳转
			data = qrCode.split("\\?");
			op= data[0].substring(data[0].lastIndexOf("/")+1);
			if("OrgQR".equals(op)){ //机构二维码
				intent = new Intent(getActivity(), OrgInfoActivity.class);
				intent.putExtra("orgID", data[1].split("=")[1]);
				startActivity(intent);
			} else if ("ProfileQR".equals(op)){ //个人二维码
				intent = new Intent(getActivity(), ContactDetailActivity.class);
				intent.putExtra("profileID", data[1].split("=")[1]);
				startActivity(intent);
			}

		} else if (qrCode.indexOf("http://")>=0 || qrCode.indexOf("https://")>=0) { //网址二维码 ->  网页浏览
			intent = new Intent(getActivity(),HtmlViewerActivity.class);
			intent.putExtra("url",qrCode.substring(qrCode.indexOf("http://")>=0 ? qrCode.indexOf("http://") : qrCode.indexOf("https://")));
			startActivity(intent);
		} else {
			// Text matching neither form only produces a toast.
			makeToast(getActivity(),"无效二维码", R.mipmap.toast_alarm,Toast.LENGTH_SHORT);
		}

	}
}
