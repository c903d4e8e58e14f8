/*
 * Shows the current class's profile cards of one ProfileType in a four-column grid, and opens a
 * web page of actions for a tapped card. newInstance stores the type in the fragment arguments,
 * and onCreateView reads it back. onActivityCreated loads the account IDs and the current class,
 * builds the grid, shows the cached list, then requests profile/GetClassProfile. Both the cache
 * path and the network path filter by listType and pad the list with placeholder maps, so the last
 * row is full. Taps on those placeholders are ignored.
 */
package com.evsara.education.profile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseFragment;
import com.evsara.education.R;
import com.evsara.education.db.model.Classs;
import com.evsara.education.profile.adapter.MateItemAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class ClassmateFragment extends BaseFragment {
    private GridView grid_classmate;
    private List<Map<String,String>> mListClassmate;
    private MateItemAdapter classmateAdapter ;

    // only profiles whose ProfileType equals this value are shown
    private int listType = 1;
    private String uid;
    private String orgID;
    private String profileID;
    /**
     * The row flagged blnCurrent = 1. Its ClassID selects both the server request and the cache
     * key, and its caption becomes the toolbar title.
     */
    Classs currentClass;

    /**
     * Create the fragment through this method. onCreateView reads LIST_TYPE from the argument
     * Bundle, which a plain constructor does not set.
     */
    public static ClassmateFragment newInstance(int type){
        ClassmateFragment f = new ClassmateFragment();
        Bundle b = new Bundle();
        b.putInt("LIST_TYPE", type);
        f.setArguments(b);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the field's default of 1 with the type passed to newInstance.
        listType = this.getArguments().getInt("LIST_TYPE");
        return inflater.inflate(R.layout.fragment_classmate,null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Uses currentClass, which is loaded in onActivityCreated, to title the shared toolbar and
        // make it visible.
        toolbar.setTitle(currentClass.getClassCaption());
        toolbar.setVisibility(View.VISIBLE);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"orgID","");
        // The logged-in user's profile ID, defaulting to "0". dialogItemClick receives it as the
        // operator of any action.
        profileID=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"profileID","0");
        currentClass = DataSupport.where("blnCurrent = 1").findFirst(Classs.class);

        // initView must run first, because loadLocalData fills mListClassmate and notifies
        // classmateAdapter, which are both created there. loadLocalData also opens the waiting
        // dialog that the request callbacks dismiss.
        initView();
        loadLocalData();
        //异步获取同学录信息
        getClassmateList();
    }

    private void initView(){

        grid_classmate = (GridView)getView().findViewById(R.id.grid_classmate);
        grid_classmate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String,String> map = mListClassmate.get(i);
                // Placeholders from fillBlankData carry ProfileID "0" and no name, so tapping an
                // empty cell opens nothing.
                if(!map.get("ProfileID").equals("0")){
                    dialogItemClick(profileID,map.get("ProfileID"),map.get("ProfileName"));
                }
            }
        });
        mListClassmate = new ArrayList<>();
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Each cell is given a quarter of the screen width, matching the four columns used by
        // fillBlankData. For example, a 1080-pixel-wide screen gives 270 pixels per cell.
        classmateAdapter = new MateItemAdapter(getActivity(), mListClassmate, metric.widthPixels/4);
        grid_classmate.setAdapter(classmateAdapter);
    }

    /**
     * 名片点击弹出框
     * @param opID 操作人
     * @param obID 操作对象
     * @param caption 操作对象姓名
     */
    public void dialogItemClick(String opID,String obID,String caption) {
        final Dialog dialog = new Dialog(getActivity(),R.style.dialog_translucent);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // An alpha of 0.92 makes the bottom-anchored dialog slightly see-through.
        lp.alpha = 0.92f;
        dialogWindow.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        dialogWindow.setAttributes(lp);

        View pop_window = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_profile_operate, null);
        // Touching outside does not close the dialog. The op_close button does, and so does the
        // back key, since the dialog stays cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(pop_window);
        try {
            TextView tv_caption = (TextView) pop_window.findViewById(R.id.tv_caption);
            tv_caption.setText(caption);
            WebView op_detail = (WebView)pop_window.findViewById(R.id.op_detail);
            op_detail.getSettings().setJavaScriptEnabled(true);
            op_detail.getSettings().setSaveFormData(false);
            op_detail.getSettings().setSupportZoom(false);// 不支持放大缩小
            op_detail.getSettings().setBuiltInZoomControls(false);
            // The action page receives the organization, operator and object IDs as query
            // parameters.
            String url = ParameterUtil.url+"/wx/operation/OperationMain?orgID="+orgID+"&operatorID="+opID+"&objectID="+obID;
            op_detail.loadUrl(url);
            op_detail.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                // Loading each link inside this same WebView keeps the navigation in the dialog
                // instead of handing it to another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            op_detail.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    makeToast(getActivity(),message,R.mipmap.toast_alarm,Toast.LENGTH_SHORT);
                    return true;
                }
            });

            LinearLayout op_cancel = (LinearLayout) pop_window.findViewById(R.id.op_close);
            op_cancel.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 dialog.dismiss();
                                             }
                                         }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The width is the screen width less 30 pixels, so 1080 becomes 1050.
        lp.width = getActivity().getWindowManager().getDefaultDisplay().getWidth()-30;
        dialog.show();
    }


    /**
     * 加载本地数据
     */
    private void loadLocalData(){
        createDialog(getString(R.string.str_waiting_for_loading));
        // The cache key includes the class ID, so each class keeps its own cached profile list.
        String result= getPrivateXml(ParameterUtil.CLASSMATE_LIST_MANAGEMENT_XML,currentClass.getClassID()+"_classmateList","");
        if(result.length()>10) {
            try {
                List<Map<String,String>> mList = StringUtils.jsonStrToListMap(new JSONObject(result).getString("list"));
                //过滤数据
                Iterator<Map<String,String>> it = mList.iterator();
                while(it.hasNext()){
                    Map<String,String> pi = it.next();
                    // Removing through the iterator avoids a ConcurrentModificationException. A
                    // missing or non-numeric ProfileType makes parseInt throw, and then none of
                    // the cached list is shown.
                    if (listType != Integer.parseInt(pi.get("ProfileType")))
                        it.remove();
                }

                // mListClassmate is empty at this point, so inserting at index 0 just fills it
                // with the filtered profiles.
                mListClassmate.addAll(0,mList);
                fillBlankData(mListClassmate,4);

                //更新同学录列表
                classmateAdapter.notifyDataSetChanged();
                // The dialog is dismissed here only when a cache was shown. Otherwise the request
                // callback dismisses it.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取同学录名片列表
     */
    private void getClassmateList(){
        //请求参数
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Only the class ID is sent. The ProfileType filtering is done here on the client.
        params.put("classID",currentClass.getClassID());
        client.get(ParameterUtil.webServiceUrl + "profile/GetClassProfile",params,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog!=null)dialog.dismiss();
                if(response.length()>10){
                    // The raw reply is cached before it is parsed, so a reply that fails to parse
                    // still replaces the cached list.
                    setPrivateXml(ParameterUtil.CLASSMATE_LIST_MANAGEMENT_XML,currentClass.getClassID()+"_classmateList",response);
                    try {
                        List<Map<String,String>> mList = StringUtils.jsonStrToListMap(new JSONObject(response).getString("list"));
                        //过滤数据
                        Iterator<Map<String,String>> it = mList.iterator();
                        while(it.hasNext()){
                            Map<String,String> pi = it.next();
                            if (listType != Integer.parseInt(pi.get("ProfileType")))
                                it.remove();
                        }

                        // Clearing first drops the cached rows and their old placeholders, so
                        // padding is recomputed for the new list.
                        mListClassmate.clear();
                        mListClassmate.addAll(mList);
                        fillBlankData(mListClassmate,4);
                        //更新同学录列表
                        classmateAdapter.notifyDataSetChanged();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // On failure, the list keeps whatever the cache supplied.
                if (dialog!=null)dialog.dismiss();
                System.out.println("ERROR:" + error );
            }
        });
    }


    // pads the list with placeholder entries so the last grid row is full
    private void fillBlankData(List<Map<String,String>> mList,int columns){
        int size = mList.size();
        int rows;
        // For example, 10 items in 4 columns leave a remainder, so rows = 3 and the loop adds 12 -
        // 10 = 2 placeholders. With 8 items, rows = 2 and nothing is added. An empty list gets 0
        // rows and stays empty.
        if(size % columns == 0)
            rows = size/columns;
        else
            rows = size/columns + 1;

        for(int i = 0;i<rows*columns - size;i++){
            // Each placeholder holds only ProfileID "0". MateItemAdapter receives it alongside
            // real profiles that carry more keys.
            Map<String,String> mMap = new HashMap<>();
            mMap.put("ProfileID","0");
            mList.add(mMap);
        }
    }




    @Override
    public void onResume() {
        super.onResume();
    }
}
