/*
 * Shows one topic, chosen by the "topicID" intent extra, as a header with author, text and image
 * thumbnails above a paged, pull-to-refresh list of its comments, with toolbar actions to delete
 * or include the topic and a bottom bar for commenting, favoriting and sharing. onCreate reads uid
 * and profileType from private storage, builds the views, starts the topic request, shows any
 * cached comment page, then requests comment page 0. The responses arrive asynchronously and fill
 * authorID, favorID, topicInfo and topicAttach, which the options menu, the favorite toggle and
 * the share sheet read later. pageIndex is shared by refresh, load-more, new comments and the list
 * callback: callers set it before calling getCommentList, which replaces the list when it is 0 and
 * appends otherwise.
 */
package com.evsara.education.topic;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.common.ImageViewerActivity;
import com.evsara.education.common.adapter.CommentListAdapter;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.FlowLayout;
import com.evsara.education.widget.RoundImageView;
import com.evsara.education.widget.swipexlistview.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseActivity implements OnClickListener, OnItemClickListener, XListView.IXListViewListener {
    private FlowLayout ll_gallery;
    private RoundImageView iv_avatar;

    private TextView tv_caption;
    private TextView tv_orgName;
    private TextView tv_title;
    private TextView tv_time;
    private TextView tv_location;
    private TextView tv_readCount;
    private TextView tv_content;
    private TextView tv_comment_num;

    /**
     * Starts as an empty string and is replaced in onCreate by the intent extra; it is sent with
     * every request and is part of the comment cache key.
     */
    private String topicID = "";
    /**
     * Request code for the comment screen; onActivityResult only reloads comments when this code
     * comes back with RESULT_OK.
     */
    public static final int REQUESTCODE = 1;
    /**
     * Attachments from the last successful topic response; null until then, and read again by
     * showShare for the share image.
     */
    JSONArray topicAttach;

    LinearLayout ll_comment;
    LinearLayout ll_favor;
    LinearLayout ll_share;

    private String uid;
    private String profileType;
    /**
     * Null until the topic response sets it, so onPrepareOptionsMenu treats the user as a
     * non-author until the topic has loaded.
     */
    private String authorID;

    private XListView commentList_lv;
    /**
     * Backing list handed to adapterComment; it is mutated in place and each change is followed by
     * notifyDataSetChanged.
     */
    private List<Map<String, String>> listComment;
    private CommentListAdapter adapterComment;

    JSONObject topicInfo;

    /**
     * Screen width in pixels, set in initView and used to size the attachment thumbnails.
     */
    private int w = 0;
    /**
     * "0" means the topic is not favorited by this user; any other value counts as favorited and
     * makes the favorite button call the remove endpoint.
     */
    private String favorID = "0";
    private int pageSize = 10;
    /**
     * Zero-based page sent to the server; onRefresh and new comments reset it to 0, and onLoadMore
     * advances it.
     */
    private int pageIndex = 0;
    /**
     * totalPage from the last comment response, compared with pageIndex + 1 to tell whether more
     * pages exist.
     */
    private int pageTotal = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_detail_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_detail);
        setSupportActionBar(toolbar);

        // Missing values fall back to "" for uid and "0" for profileType, so the author and
        // profile checks below still get non-null strings.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        profileType = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0");

        topicID = getIntent().getStringExtra("topicID");
        initView();

        // The two requests run asynchronously; loadLocalData sits between them so cached comments
        // show right away, and the network page 0 later clears and replaces them.
        getTopicDetail();
        loadLocalData();
        getCommentList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up arrow is enabled here, so android.R.id.home reaches onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_topic, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the screen was started as a new task (other flags may come with it),
                // MainActivity is started before finishing, so leaving this screen does not drop
                // out of the app.
                if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0){
                    Intent intent = new Intent(this,MainActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            // Delete is only visible to the author (see onPrepareOptionsMenu), and delTopic asks
            // for confirmation before any request.
            case R.id.action_del:
                delTopic();
                break;
            // Include is only visible when the user is the author and profileType is "2".
            case R.id.action_include:
                includeTopic();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility rules: a non-author sees include but not delete; an author with profileType
        // "2" sees both; any other author sees delete only. Before the topic loads, authorID is
        // null, uid.equals(null) is false and delete is hidden; invalidateOptionsMenu in the topic
        // callback runs this check again.
        if(!uid.equals(authorID)){
            menu.findItem(R.id.action_del).setVisible(false);
        }else{
            if(!profileType.equals("2"))
                menu.findItem(R.id.action_include).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void initView() {
        // The topic header is inflated without a parent because the list adds it as a header view
        // below.
        View topView = LayoutInflater.from(this).inflate(R.layout.topic_detail_top_content, null);
        iv_avatar = (RoundImageView) topView.findViewById(R.id.iv_avatar);

        tv_caption = (TextView) topView.findViewById(R.id.tv_caption);
        tv_orgName = (TextView) topView.findViewById(R.id.tv_orgName);
        tv_title = (TextView) topView.findViewById(R.id.tv_title);
        tv_content = (TextView) topView.findViewById(R.id.tv_content);
        tv_time = (TextView) topView.findViewById(R.id.tv_time);
        tv_readCount = (TextView) topView.findViewById(R.id.tv_readCount);
        tv_location = (TextView) topView.findViewById(R.id.tv_location);
        tv_comment_num = (TextView) topView.findViewById(R.id.tv_comment_num);
        ll_gallery = (FlowLayout) topView.findViewById(R.id.ll_gallery);
        // Screen width is read once here; the thumbnail sizes in the topic callback depend on it.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        w = metric.widthPixels;

        commentList_lv = (XListView) findViewById(R.id.commentList_lv);

        // The header is added as non-selectable before setAdapter. Adapter positions therefore
        // start after the list's own refresh header and this header, which is why onItemClick
        // subtracts 2.
        commentList_lv.addHeaderView(topView, null, false);
        commentList_lv.setOnItemClickListener(this);

        commentList_lv.setXListViewListener(this);
        commentList_lv.setPullRefreshEnable(true);
        // Load-more stays off until the first comment response shows whether more pages exist.
        commentList_lv.setPullLoadEnable(false);

        listComment = new ArrayList<>();
        // The adapter keeps this same list object, so later addAll and clear calls show up after
        // notifyDataSetChanged.
        adapterComment = new CommentListAdapter(TopicDetailActivity.this, listComment);
        commentList_lv.setAdapter(adapterComment);

        ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
        // All three bottom-bar views send clicks to onClick, which tells them apart by view id.
        ll_comment.setOnClickListener(this);
        ll_share = (LinearLayout) findViewById(R.id.ll_share);
        ll_share.setOnClickListener(this);
        ll_favor = (LinearLayout) findViewById(R.id.ll_favor);
        ll_favor.setOnClickListener(this);
    }

    /**
     * Reads the raw GetTopicComment response that getCommentList stored under topicID +
     * "_topic_commentList" and shows its "list" entries before the network answers.
     */
    private void loadLocalData() {
        // The loading dialog is dismissed here only when a usable cache exists; otherwise the
        // first network callback to finish dismisses it.
        createDialog(getString(R.string.str_waiting_for_loading));
        String result = getPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, topicID + "_topic_commentList", "");
        // Values of 10 characters or fewer, including the "" default, count as no cache.
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);

                // Inserts at index 0 of the still-empty list; a page-0 network response clears
                // these entries again.
                listComment.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapterComment.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * GET topic/GetTopicInfo with topicID and userID; the response gives the topic fields, this
     * user's FavorID and the attachment array.
     */
    private void getTopicDetail() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("topicID", topicID);
        params.put("userID", uid);

        client.get(ParameterUtil.webServiceUrl + "topic/GetTopicInfo", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The shared loading dialog is dismissed by whichever of the topic or comment
                // callbacks runs first.
                if (dialog != null)
                    dialog.dismiss();
                // Responses of 10 characters or fewer are ignored, and the screen stays as it is.
                int length = response.length();
                if (length > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);

                        if (jo.getBoolean("result")) {
                            topicInfo = jo.getJSONObject("topicInfo");
                            // authorID must be set before invalidateOptionsMenu so the delete and
                            // include items are re-evaluated against the real author.
                            authorID = topicInfo.getString("UserID");
                            invalidateOptionsMenu();
                            // The avatar URL is built from the author id with AvatarTS appended as
                            // a query string, so a new timestamp gives a new URL.
                            Glide.with(TopicDetailActivity.this)
                                    .load(ParameterUtil.resourceDownloadUrl + authorID + "/avatar/header.jpg?" + topicInfo.getString("AvatarTS"))
                                    .placeholder(R.mipmap.cts_user_d_avatar)
                                    .centerCrop()
                                    .into(iv_avatar);
                            tv_caption.setText(topicInfo.getString("Caption"));
                            tv_orgName.setText(getString(R.string.from_set, topicInfo.getString("OrgName")));
                            // org.json returns the text "null" from getString for a JSON null
                            // value, so that case leaves the location view empty.
                            if(!topicInfo.getString("LocationAddress").equals("null"))
                                tv_location.setText(topicInfo.getString("LocationAddress"));

                            tv_time.setText(DateUtils.getDayTime(topicInfo.getString("AddTime")));
                            tv_readCount.setText(topicInfo.getString("ReadCount"));
                            tv_content.setText(topicInfo.getString("TopicContent"));

                            // The favorite button's icon and label follow this value: "0" shows
                            // the normal icon, anything else shows the highlighted one.
                            favorID = topicInfo.getString("FavorID");
                            if ("0".equals(favorID)) {
                                ((ImageView)ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                                ((TextView)ll_favor.getChildAt(1)).setText("收藏");
                            }else {
                                ((ImageView)ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                                ((TextView)ll_favor.getChildAt(1)).setText("已收藏");
                            }

                            topicAttach = jo.getJSONArray("topicAttach");
                            FlowLayout.LayoutParams params;
                            // thumbnail size depends on how the attachments fit into rows of three or two
                            int imageWidth, imageHeight;
                            // Example with w = 1080: 80% is 864 px. A count of 3 or 6 gives 288 x
                            // 288 tiles, a count of 2 or 4 gives 432 x 432, and 1 or 5 gives 864 x
                            // 432. A count of 0 also matches the first branch, but nothing is
                            // drawn.
                            if (topicAttach.length() % 3 == 0) {
                                imageWidth = new Double(w * 0.8 / 3).intValue();
                                imageHeight = new Double(w * 0.8 / 3).intValue();
                            } else if (topicAttach.length() % 2 == 0) {
                                imageWidth = new Double(w * 0.8 / 2).intValue();
                                imageHeight = new Double(w * 0.8 / 2).intValue();
                            } else {

                                imageWidth = new Double(w * 0.8).intValue();
                                imageHeight = new Double(w * 0.8 / 2).intValue();
                            }

                            if (topicAttach.length() > 0) {
                                // Clears earlier thumbnails so a repeated topic load does not add
                                // duplicates.
                                ll_gallery.removeAllViews();
                                // One LayoutParams object is shared by every thumbnail, so all of
                                // them get the same size and 2 px margins.
                                params = new FlowLayout.LayoutParams(imageWidth, imageHeight);
                                params.setMargins(2, 2, 2, 2);
                                // One list is shared by every thumbnail's click listener. By the
                                // time a user taps, the loop has filled it, so the viewer gets all
                                // images and the tapped index.
                                final List<Map<String, String>> imgList = new ArrayList<>();
                                for (int i = 0; i < topicAttach.length(); i++) {
                                    final int index = i;
                                    // The preview URL is the attachment path under the resource
                                    // host; the full-size URL swaps the "/s/" path segment for
                                    // "/o/".
                                    String pre_url = ParameterUtil.resourceDownloadUrl + topicAttach.getJSONObject(i).getString("AttachURL");
                                    String full_url = pre_url.replace("/s/","/o/");
                                    final Map<String, String> map = new HashMap<>();
                                    map.put("attachID", topicAttach.getJSONObject(i).getString("AttachID"));
                                    map.put("preview_url",pre_url);
                                    map.put("full_url",full_url);
                                    imgList.add(map);

                                    ImageView img = new ImageView(TopicDetailActivity.this);
                                    // override makes Glide decode at the tile size computed above
                                    // rather than at the source size.
                                    Glide.with(TopicDetailActivity.this)
                                            .load(map.get("preview_url"))
                                            .placeholder(R.mipmap.placeholder_picture)
                                            .override(imageWidth,imageHeight)
                                            .centerCrop()
                                            .into(img);
                                    img.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(TopicDetailActivity.this,ImageViewerActivity.class);
                                            intent.putExtra("index",index);
                                            // The cast compiles because ArrayList and HashMap are
                                            // Serializable, so the list can travel as an intent
                                            // extra.
                                            intent.putExtra("listData",(Serializable)imgList);
                                            startActivity(intent);
                                        }
                                    });
                                    ll_gallery.addView(img, params);

                                }
                            }
                        } else {
                            // When result is false the server message is shown and the screen
                            // closes, since there is no topic to show.
                            makeToast(TopicDetailActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                            finish();
                        }
                    } catch (Exception ex) {
                        // Parse errors are only logged, so a partial response can leave some
                        // header fields blank.
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null)
                    dialog.dismiss();
                // On network failure the header stays empty; the comment list still loads on its
                // own.
                System.out.println("ERROR:" + error);
            }
        });

    }

    /**
     * GET topic/GetTopicComment for pageIndex with 10 rows per page; the one success handler
     * serves refresh, load-more and reloads after a new comment.
     */
    private void getCommentList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("topicID", topicID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        client.get(ParameterUtil.webServiceUrl + "topic/GetTopicComment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null)
                    dialog.dismiss();
                if (response.length() > 10) {
                    // The raw response is cached before parsing, whatever the page, and
                    // loadLocalData reads it on the next visit.
                    setPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, topicID + "_topic_commentList", response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        // The header's comment count uses the server's totalRow, not the number of
                        // rows loaded so far.
                        tv_comment_num.setText(getString(R.string.number_set,jo.get("totalRow")));
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // Example: with totalPage 3, pageIndex 2 is the last page and load-more
                        // turns off, while pageIndex 0 or 1 turns it on.
                        if (pageTotal == pageIndex + 1) {
                            commentList_lv.setPullLoadEnable(false);
                        } else {
                            commentList_lv.setPullLoadEnable(true);
                        }
                        if(mList != null){
                            // An empty page also turns load-more off, whatever totalPage says.
                            if (mList.size() == 0) {
                                commentList_lv.setPullLoadEnable(false);
                            }
                            // Page 0 replaces the list, which drops the cached rows and any
                            // earlier pages; later pages append.
                            if (pageIndex == 0) {
                                listComment.clear();
                            }

                            // Both branches add mList at the end of the list: an empty list's end
                            // is index 0.
                            if (listComment.isEmpty()) {
                                listComment.addAll(0, mList);
                            } else {
                                listComment.addAll(listComment.size(), mList);
                            }
                            adapterComment.notifyDataSetChanged();
                        }else {
                            // A null parse result keeps the current rows and only shows an error
                            // toast.
                            makeToast(TopicDetailActivity.this,getString(R.string.str_error_data),R.mipmap.toast_alarm,Toast.LENGTH_SHORT);
                        }
                        // onLoad stops the refresh and load-more indicators after each parsed
                        // response; parse exceptions skip it.
                        onLoad();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null)
                    dialog.dismiss();
                onLoad();
                // A failed load-more is asked for again by the next one.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                System.out.println("ERROR:" + error);
            }
        });

    }

    /**
     * POST topic/IncludeTopic with userID and topicID; only a toast reports the result, and the
     * screen state is not changed.
     */
    private  void includeTopic() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("topicID", topicID);
        client.post(ParameterUtil.webServiceUrl + "topic/IncludeTopic", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null)
                    dialog.dismiss();
                int length = response.length();
                if (length > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);

                        if (jo.getBoolean("result")) {
                            makeToast(TopicDetailActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                        } else {
                            makeToast(TopicDetailActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null)
                    dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }
    /**
     * Builds a translucent confirmation dialog with OK and cancel views; the delete request is
     * sent only from the OK listener.
     */
    private void delTopic() {
        // This local dialog shadows the inherited loading dialog field, so every dismiss call in
        // this method acts on the confirmation dialog.
        final Dialog dialog = new Dialog(TopicDetailActivity.this, R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.92f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);

        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_alert_delete, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The dialog is intended to span the screen width less 30 px, with height wrapping its
        // content.
        lp.width = dm.widthPixels - 30;
        dialog.show();

        // The views are looked up after show, through the dialog's window.
        TextView delete_ok = (TextView) window.findViewById(R.id.delete_ok);
        delete_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation is cancelled before the request, so the callbacks' dismiss
                // calls act on a dialog that is already closed.
                dialog.cancel();

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("userID", uid);
                params.put("topicID", topicID);
                client.post(ParameterUtil.webServiceUrl + "topic/DelTopic", params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if (dialog != null)
                            dialog.dismiss();
                        int length = response.length();
                        if (length > 10) {
                            try {
                                JSONObject jo = new JSONObject(response);

                                if (jo.getBoolean("result")) {
                                    // After a successful delete this screen closes and sets the
                                    // static TopicListActivity.intRefresh flag to 1; the toast
                                    // still shows after finish.
                                    finish();
                                    TopicListActivity.intRefresh = 1;
                                    makeToast(TopicDetailActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                                } else {
                                    makeToast(TopicDetailActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                        if (dialog != null)
                            dialog.dismiss();
                        Log.e("ERROR:", error.toString());
                    }
                });

            }
        });
        // Cancel only closes the dialog; no request is sent.
        TextView delete_cancel = (TextView) window.findViewById(R.id.delete_cancel);
        delete_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // The prompt text is set after show, through the same window lookup as the buttons.
        TextView delete_tv = (TextView) window.findViewById(R.id.delete_tv);
        delete_tv.setText(getString(R.string.delete_confirm_tips));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_favor:
                userAddFavor();
                break;
            case R.id.ll_comment:
                // A new top-level comment sends referID "0", while replies from dialogReplyShow
                // send the CommentID being answered; the result comes back through
                // onActivityResult.
                Intent intent = new Intent(this, TopicCommentActivity.class);
                intent.putExtra("topicID", topicID);
                intent.putExtra("referID", "0");
                startActivityForResult(intent, REQUESTCODE);
                break;
            case R.id.ll_share:
                showShare();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the favorite: favorID "0" posts to topic/AddUserFavor, any other value to
     * topic/RemoveUserFavor, both with userID and topicID.
     */
    private void userAddFavor() {
        String url = "";
        if ("0".equals(favorID)) {
            url = "/AddUserFavor";
        }else {
            url = "/RemoveUserFavor";
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("topicID", topicID);
        // The path is joined as "topic" + "/AddUserFavor" or "topic" + "/RemoveUserFavor" under
        // the service URL.
        client.post(ParameterUtil.webServiceUrl + "topic" + url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null)
                    dialog.dismiss();
                int length = response.length();
                try {
                    if (length > 10) {
                        JSONObject jo = new JSONObject(response);

                        if (jo.getBoolean("result")) {
                            // favorID comes from the response, not from flipping the old value, so
                            // the next tap picks its endpoint from what the server reports.
                            favorID = jo.getString("FavorID");
                            if ("0".equals(favorID)) {
                                ((ImageView)ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                                ((TextView)ll_favor.getChildAt(1)).setText("收藏");
                            }else {
                                ((ImageView)ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                                ((TextView)ll_favor.getChildAt(1)).setText("已收藏");
                            }
                            // Success shows a short snackbar and failure a long one; on failure
                            // favorID and the button are unchanged.
                            makeSnake(ll_favor,jo.getString("msg"),R.mipmap.toast_ok,Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(ll_favor,jo.getString("msg"),R.mipmap.toast_alarm,Snackbar.LENGTH_LONG);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null)
                    dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the comment screen reloads from page 0, so the new comment appears and
        // the list is replaced.
        if (requestCode == REQUESTCODE && RESULT_OK == resultCode) {
            pageIndex = 0;
            getCommentList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // skip the list's refresh header and the topic header view
        Map<String, String> mMap = listComment.get(position - 2);
        dialogReplyShow(mMap);
    }

    /**
     * Shows a bottom reply sheet for one comment and posts the reply with that comment's CommentID
     * as referID.
     */
    private void dialogReplyShow(final Map<String, String> map) {
        // This local dialog shadows the inherited loading dialog field. The callbacks below
        // dismiss both.
        final Dialog dialog = new Dialog(TopicDetailActivity.this, R.style.dialog_reply);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.92f;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(lp);

        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_reply, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);
        try {
            TextView reply_title = (TextView) window.findViewById(R.id.reply_title);
            // The caption of the comment's author is appended to the layout's title text.
            reply_title.setText(reply_title.getText() + map.get("Caption"));

            ImageView btn_cancel = (ImageView) window.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // btn_ok is final so the inner listener can anchor its snackbar on it.
            final ImageView btn_ok = (ImageView) window.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // window is read inside the listener, so the text is taken at tap time.
                    EditText et_reply = (EditText) window.findViewById(R.id.reply_content);
                    String txt_reply = et_reply.getText().toString().trim();
                    // Text that is empty after trimming is rejected with a snackbar, and the sheet
                    // stays open.
                    if (("").equals(txt_reply)) {
                        makeSnake(btn_ok,"请输入回复内容！",R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                    } else {
                        // The inherited loading dialog is shown here; each callback below
                        // dismisses both it and the reply sheet.
                        createDialog(getString(R.string.str_waiting_for_loading));
                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams params = new RequestParams();
                        params.put("topicID", topicID);
                        // referID ties the reply to the tapped comment through that comment map's
                        // CommentID value.
                        params.put("referID", map.get("CommentID"));
                        params.put("userID", uid);
                        params.put("comment", txt_reply);
                        client.post(ParameterUtil.webServiceUrl + "topic/AddTopicComment", params, new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                                if (dialog != null)
                                    dialog.dismiss();
                                TopicDetailActivity.this.dialog.dismiss();
                                int length = response.length();
                                // Unlike the other handlers, any non-empty response is parsed
                                // here.
                                if (length > 0) {
                                    try {
                                        JSONObject jo = new JSONObject(response);

                                        if (jo.getBoolean("result")) {
                                            // Reloads comments from page 0, so the list is
                                            // replaced and the reply appears.
                                            pageIndex = 0;
                                            getCommentList();
                                            makeToast(TopicDetailActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                                        } else {
                                            makeToast(TopicDetailActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                                if (dialog != null)
                                    dialog.dismiss();
                                TopicDetailActivity.this.dialog.dismiss();
                                System.out.println("ERROR:" + error);
                            }
                        });
                    }

                }
            });
        }catch (Exception e) {
            // A missing view in the reply layout lands here; the sheet is still shown below.
            e.printStackTrace();
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width follows delTopic: screen width less 30 px, taken from the default display.
        lp.width = this.getWindowManager().getDefaultDisplay().getWidth() - 30;
        dialog.show();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts again at page 0, which makes getCommentList replace the whole
        // list.
        pageIndex = 0;
        getCommentList();
    }

    @Override
    public void onLoadMore() {
        // pageIndex moves forward before the request; the failure handler moves it back.
        pageIndex++;
        getCommentList();
    }

    /**
     * Stops both the refresh and load-more indicators and stamps the refresh time. It is reached
     * after a response has been parsed or a request has failed.
     */
    private void onLoad() {
        // The pattern gives a date and time with year, month and day, two spaces and then hours
        // and minutes; the layout's fixed text comes before it in the refresh label.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());

        commentList_lv.stopRefresh();
        commentList_lv.stopLoadMore();
        commentList_lv.setRefreshTime("刚刚" + date);
    }

    /**
     * Fills a one-key share sheet from topicInfo and topicAttach, and opens it only if every field
     * is read without error.
     */
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        // SSO is turned off during authorization for every platform in this sheet.
        oks.disableSSOWhenAuthorize();

        // ShortMessage.NAME is passed to addHiddenPlatform, so the sheet leaves out that platform.
        oks.addHiddenPlatform(ShortMessage.NAME);
        try {
            oks.setTitle(topicInfo.getString("TopicTitle"));
            // The title link and the share URL both point to the same web page for this topic,
            // built from the server's TopicID.
            oks.setTitleUrl(ParameterUtil.url + "/wx/topic/GetTopicDetail?topicID="+topicInfo.getString("TopicID"));
            oks.setText(topicInfo.getString("TopicContent"));
            // The first attachment, if any, becomes the share image. Before topicInfo has loaded,
            // an exception is thrown and caught below, so the share sheet does not open.
            if (topicAttach.length() > 0)
                oks.setImageUrl(ParameterUtil.resourceDownloadUrl + topicAttach.getJSONObject(0).getString("AttachURL"));
            oks.setUrl(ParameterUtil.url + "/wx/topic/GetTopicDetail?topicID="+topicInfo.getString("TopicID"));
            oks.setSite(topicInfo.getString("TopicTitle"));
            oks.setSiteUrl(ParameterUtil.url);
            // The callback changes the share type per platform before each share is sent.
            oks.setShareContentCustomizeCallback(new contentCustomizeCallback());
            oks.show(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shares to the Wechat and WechatMoments platforms are switched to the web-page share type;
     * other platforms keep the sheet's defaults.
     */
    class contentCustomizeCallback implements ShareContentCustomizeCallback {

        @Override
        public void onShare(Platform platform, cn.sharesdk.framework.Platform.ShareParams paramsToShare) {
            if(Wechat.NAME.equals(platform.getName())) {
                paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
            }else if(WechatMoments.NAME.equals(platform.getName())) {
                paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
            }
        }
    }
}
