/*
 * Binds a list of lessons, each a string map, to expandable rows: every row shows the lesson name
 * and content, and a row whose isSelect value is "1" opens a panel holding a nested list. The
 * constructor's type picks what that nested list holds: type 1 parses the row's DocList JSON into
 * documents that open a file preview on tap, and type 2 parses FeedbackList into feedback entries
 * that open a detail web page. Rows are recycled through a ViewWrapper kept in each view's tag,
 * and the maps use the keys LessonBean.getListMap writes.
 */
package com.evsara.education.course.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsara.education.R;
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.NoScrollListView;

import java.util.List;
import java.util.Map;

public class LessonListAdapter extends BaseAdapter {

    /**
     * Holds the map of whichever row getView bound last; it is overwritten on each call, so the
     * click listeners below read their own local lists rather than this field.
     */
    private Map<String , String> mMap;
    private Context context;
    private List<Map<String, String>> mListAll;
    private LayoutInflater layoutInflater;
    /**
     * Set once in the constructor and read in getView to choose the nested list;
     * LessonBean.getListMap uses the same numbering to decide whether DocList or FeedbackList is
     * copied.
     */
    private int type = 0;	//1:文档
    //2：反馈
    public LessonListAdapter(Context context, List<Map<String, String>> mListAll,int type) {
        this.context = context;
        this.mListAll = mListAll;
        this.type = type;
    }
    @Override
    public int getCount() {
        // One row per lesson map; the list is held by reference, so changes to it show only after
        // notifyDataSetChanged.
        return mListAll.size();
    }

    @Override
    public Object getItem(int position) {
        return mListAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewWrapper viewWrapper =null;
        // A view is inflated only when none is recycled; its ViewWrapper goes in the tag so later
        // reuse skips both inflation and view lookups.
        if(convertView==null){
            layoutInflater = LayoutInflater.from(context);
            convertView =layoutInflater.inflate(R.layout.lesson_item, null);
            viewWrapper = new ViewWrapper(convertView);
            convertView.setTag(viewWrapper);
        }else{
            viewWrapper = (ViewWrapper) convertView.getTag();
        }

        // Every view below is set again on each call because a recycled view still shows the
        // previous row's text, arrow and panel state.
        mMap = mListAll.get(position);

        viewWrapper.getTv_lessonName().setText(mMap.get("LessonName"));
        viewWrapper.getTv_lessonContent().setText(mMap.get("Content"));

        // Only the string "1" expands the row; LessonBean.getListMap gives "1" to the first lesson
        // and "0" to the rest, so the first row starts open.
        if(mMap.get("isSelect").equals("1")){
            viewWrapper.getIv_selState().setImageResource(R.mipmap.bar_open_arrowup);
            viewWrapper.getLl_lessonDoc().setVisibility(View.VISIBLE);
            List<Map<String, String>> mListDoc;
            List<Map<String, String>> mListFeedback;
            NoScrollListView detailList =  viewWrapper.getDetailList_lv();
            // For a type other than 1 or 2 no case runs, so the open panel keeps whatever adapter
            // and listener its view already had.
            switch (type) {
                case 1:
                    //实现将DocID转成AttachID
                    String listData = mMap.get("DocList").toString();//获得文档节点
                    // Renames the keys so each document map carries AttachID, AttachName,
                    // AttachType and AttachURL, e.g. [{"DocID":"7","DocName":"a.pdf"}] becomes
                    // [{"AttachID":"7","AttachName":"a.pdf"}]. The match includes the quotes, so
                    // any quoted string equal to one of these names is renamed, whether key or
                    // value.
                    listData = listData.replace("\"DocID\"", "\"AttachID\"");//将DocID转成AttachID
                    listData = listData.replace("\"DocName\"", "\"AttachName\"");//将DocName转成AttachName
                    listData = listData.replace("\"DocType\"", "\"AttachType\"");//将DocType转成AttachType
                    listData = listData.replace("\"DocURL\"", "\"AttachURL\"");//将DocURL转成AttachURL
                    mListDoc = StringUtils.jsonStrToListMap(listData);
                    // The listener is replaced on every bind and closes over this row's mListDoc,
                    // so a tap opens the document at that index of this row's own list; the inner
                    // position is the index in the nested list, not the lesson row.
                    detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            Map<String, String> doc = mListDoc.get(position);
                            ServiceUtils.previewFile(doc,context);
                        }
                    });
                    detailList.setAdapter(new LessonDocAdapter(context,mListDoc));
                    break;
                case 2:    //获取反馈信息列表
                    // FeedbackList is parsed as it arrives, with no key renaming.
                    mListFeedback=StringUtils.jsonStrToListMap(mMap.get("FeedbackList").toString());
                    detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            Map<String, String> feedback = mListFeedback.get(position);
                            // Entries whose ProfileID is "0" ignore the tap; any other opens
                            // HtmlViewerActivity titled with EvaName.
                            if(!feedback.get("ProfileID").equals("0")){
                                //跳转到详情
                                Intent intent = new Intent(context,HtmlViewerActivity.class);
                                intent.putExtra("title", feedback.get("EvaName"));
                                // The IDs are appended directly to the web service base, e.g.
                                // ProfileID 12 and ActivityID 5 give
                                // ...eva/GetPersonFeedbackDetail?profileID=12&activityID=5.
                                String url = ParameterUtil.webServiceUrl+"eva/GetPersonFeedbackDetail?profileID="+feedback.get("ProfileID")+"&activityID="+feedback.get("ActivityID");
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                            }
                        }
                    });
                    detailList.setAdapter(new LessonFeedbakAdapter(context,mListFeedback));
                    break;
            }
        }else{
            // GONE makes the hidden panel take no space; its nested list is left untouched and is
            // rebuilt when the row opens again.
            viewWrapper.getIv_selState().setImageResource(R.mipmap.bar_open_arrowdown);
            viewWrapper.getLl_lessonDoc().setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Finds each child view on first request and caches it, so findViewById runs at most once per
     * child for each inflated row.
     */
    class ViewWrapper{
        private View view;
        private LinearLayout ll_lessonDoc;
        private ImageView iv_selState;
        private TextView tv_lessonName;
        private TextView tv_lessonContent;
        private NoScrollListView detailList_lv;
        public ViewWrapper(View view) {
            this.view=view;
        }

        public LinearLayout getLl_lessonDoc() {
            if(ll_lessonDoc == null){
                ll_lessonDoc = (LinearLayout) view.findViewById(R.id.ll_lessonDoc);
            }
            return ll_lessonDoc;
        }
        public TextView getTv_lessonName(){
            if(tv_lessonName==null){
                tv_lessonName = (TextView) view.findViewById(R.id.tv_lessonName);
            }
            return tv_lessonName;
        }
        public TextView getTv_lessonContent(){
            if (tv_lessonContent == null) {
                tv_lessonContent = (TextView) view.findViewById(R.id.tv_lessonContent);
            }
            return tv_lessonContent;
        }
        public ImageView getIv_selState(){
            if (iv_selState == null) {
                iv_selState = (ImageView) view.findViewById(R.id.iv_selState);
            }
            return iv_selState;
        }
        public NoScrollListView getDetailList_lv(){
            if (detailList_lv == null) {
                detailList_lv = (NoScrollListView) view.findViewById(R.id.detailList_lv);
            }
            return detailList_lv;
        }
    }

}
