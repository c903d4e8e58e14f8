/*
 * Shows the current organization's application catalogs as swipeable tabs, with one
 * AppListFragment page per catalog. onCreate reads uid and orgID from the account preferences,
 * then calls initView, loadLocalData and getCatalogList in that order. Cached catalogs fill the
 * pager first, and the web service reply then replaces them. mListCatalog is the one list used by
 * both paths and by MyPagerAdapter, which holds it by reference. Each path builds a new adapter,
 * rebinds the tab strip and applies the tab styling again, and both request callbacks dismiss
 * dialog if it is set.
 */
package com.evsara.education.application;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class AppMainActivity extends BaseActivity {
	//应用模块
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	/**
	 * Screen metrics that setTabsValue uses to turn dp and sp sizes into pixels.
	 */
	private DisplayMetrics dm;
	
	
	//应用程序
	private List<Map<String,String>> mListCatalog;
		
	private String uid="";
	/**
	 * Both stay empty when no account is stored; orgID keys the catalog cache entry and is also
	 * sent as the request parameter.
	 */
	private String orgID="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.app_main_activity);
	    toolbar = (Toolbar) findViewById(R.id.toolbar);
	    
	    toolbar.setTitle(getString(R.string.title_bar_application));
	    setSupportActionBar(toolbar);
	    
	    //当前登陆的账号
	    uid=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
	    orgID=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"orgID","");
        
	    
	    // initView has to run first, because it finds pager and tabs and creates mListCatalog, and
	    // both loaders use all three.
	    initView();
	    loadLocalData();
	    getCatalogList();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows the Up arrow in the action bar; a tap on it arrives in onOptionsItemSelected as
		// android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) 
        {
            case android.R.id.home:
            	//点击返回图标后返回上层
            	finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	
	public void initView(){
		pager = (ViewPager) findViewById(R.id.pager);
		dm = getResources().getDisplayMetrics();
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		
		mListCatalog=new ArrayList<Map<String,String>>();
	}
	
	//从缓存读入类别目录
	private void loadLocalData(){
		createDialog(getString(R.string.str_waiting_for_loading));
		// With nothing cached the default "0" comes back with length 1, so the check below skips
		// parsing and no tabs appear until the request answers.
		String result=getPrivateXml(ParameterUtil.CATALOG_LIST_MANAGEMENT_XML,orgID+"_catalogList","0");
		if(result.length()>10){
			try {
				JSONObject mJsonObject=new JSONObject(result);
				List<Map<String, String>> listMap = StringUtils.jsonStrToListMap(mJsonObject.getString("list"));
				// The list was just created empty in initView, so inserting at index 0 leaves
				// exactly the cached catalogs.
				mListCatalog.addAll(0, listMap);
				
				
				pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(),mListCatalog));
				tabs.setViewPager(pager);
				setTabsValue();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//获取应用程序类别目录
	 private void getCatalogList() {  
		 AsyncHttpClient client = new AsyncHttpClient(); 
		 RequestParams params = new RequestParams(); 
		 params.put("orgID", orgID);
		 client.get(ParameterUtil.webServiceUrl+"application/GetAppCatalog", params, new TextHttpResponseHandler() {  
			@Override  
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if(dialog!=null){
					dialog.dismiss();
				}
				
				if(response.length()>10){
					// Saved before parsing, so the raw reply is cached whether or not it parses.
					setPrivateXml(ParameterUtil.CATALOG_LIST_MANAGEMENT_XML,orgID+"_catalogList", response);
					//显示全部类别目录
					try {
						JSONObject mJsonObject=new JSONObject(response);
						List<Map<String, String>> listMap = StringUtils.jsonStrToListMap(mJsonObject.getString("list"));
						// Parsing above runs before the clear, so if it throws, the cached
						// catalogs and current pages stay. Otherwise, clearing first keeps the
						// cached and fresh lists from stacking.
						mListCatalog.clear();
						mListCatalog.addAll(0, listMap);

						// A fresh adapter, together with setViewPager, rebinds the strip to the
						// new set of pages.
						pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(),mListCatalog));
						tabs.setViewPager(pager);
						setTabsValue();

					} catch (Exception e) {
					}
				}
			}  
			
			@Override  
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) { 
				if(dialog!=null){
					dialog.dismiss();
				}
				
				// Failures are only logged, and any tabs built from the cache remain.
				System.out.println("ERROR:"+error);
			}  
		});  
	 } 
	 
	 /**
	  * applyDimension multiplies dp by the screen density and sp by the scaled density, and the
	  * int cast truncates. At density 1.5 the 1 dp underline is 1.5 px, cut to 1, and the 4 dp
	  * indicator is 6 px.
	  */
	 private void setTabsValue() {
			// 设置Tab是自动填充满屏幕的
			tabs.setShouldExpand(true);
			// 设置Tab的分割线是透明的
			tabs.setDividerColor(Color.TRANSPARENT);
			// 设置Tab底部线的高度
			tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
			// 设置Tab Indicator的高度
			tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
			// 设置Tab标题文字的大小
			tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
			// 设置Tab Indicator的颜色
			tabs.setIndicatorColor(getResources().getColor(R.color.evsara_blue));
			// 设置选中Tab文字的颜色
			tabs.setSelectedTextColor(getResources().getColor(R.color.evsara_blue));
			// 取消点击Tab时的背景色
			tabs.setTabBackground(0);
		}
	
	
	/* ViewPager控制器，每个类别目录对应一个Fragment */
	 public class MyPagerAdapter extends FragmentPagerAdapter {
			
		//应用程序目录
		private List<Map<String, String>> mListAll;
		
		/**
		 * 构造函数，初始化数据
		 * @param fm
		 * @param mListAll 应用程序目录
		 */
		public MyPagerAdapter(FragmentManager fm,List<Map<String,String>> mListAll) {
			super(fm);
			
			// Kept by reference, so getCount and getPageTitle read the activity's list as it is at
			// the time of the call.
			this.mListAll=mListAll;
		}
		
		@Override
		// 设置Tab标题内容
		public CharSequence getPageTitle(int position) {
			return mListAll.get(position).get("CatalogName");
		}
	
		//Fragment数量
		@Override
		public int getCount() {
			return mListAll.size();
		}
		
		//消除Fragment的缓存
        @Override   
        public int getItemPosition(Object object)   
        {   
               // Reporting every page as gone makes each notifyDataSetChanged remove all pages and
               // create them again.
               return POSITION_NONE;   
        }
		
		// The pages' fragments are kept under this id, so a page is reused only for the same catalog.
		@Override
		public long getItemId(int position) {
			// For catalog ID "1" this is "1".hashCode() = 49. A map without CatalogID throws a
			// NullPointerException here.
			return mListAll.get(position).get("CatalogID").hashCode();
		}

		//启动Fragment
		@Override
		public Fragment getItem(int position) {
			// Called only when no fragment is stored yet under this page's item ID.
			String catalogID=mListAll.get(position).get("CatalogID");
			String catalogName=mListAll.get(position).get("CatalogName");
			
			AppListFragment appList = AppListFragment.newInstance(catalogID, catalogName);
			return appList;
			
		}	
	 }
}
