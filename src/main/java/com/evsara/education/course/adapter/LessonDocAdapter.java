/*
 * Lists lesson attachments as rows of lesson_doc_item, each showing the AttachName text and an
 * icon picked from the AttachType value. The caller keeps ownership of the list and calls
 * notifyDataSetChanged after changing it. Row views are recycled with a ViewWrapper kept in the
 * view tag.
 */
package com.evsara.education.course.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class LessonDocAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Shared by reference with the caller and read live by getCount and getView.
     */
    private List<Map<String, String>> mListAll;
    private Map<String, String> mMap;

    public LessonDocAdapter(Context context, List<Map<String, String>> mListAll)
    {
        this.context = context;
        this.mListAll = mListAll;
    }

    @Override
    public int getCount() {
        return mListAll.size();
    }

    @Override
    public Object getItem(int position) {
        return mListAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewWrapper viewWrapper;
        if (view == null)
        {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.lesson_doc_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        }
        else
            viewWrapper = (ViewWrapper) view.getTag();

        mMap = mListAll.get(position);
        viewWrapper.getTv_docName().setText(mMap.get("AttachName"));
        String docType=mMap.get("AttachType");

        // AttachType is compared as an exact, case-sensitive extension without a dot. doc/docx,
        // xls/xlsx and ppt/pptx each share one icon, and txt and rtf share the text icon. Only mp4
        // counts as video, png/jpg/jpeg share the picture icon, and anything else, such as "PDF"
        // or ".pdf", gets the unknown icon.
        if(docType.equals("doc") || docType.equals("docx"))
            viewWrapper.getIv_docType().setImageResource(R.mipmap.file_doc);
        else if(docType.equals("xls") || docType.equals("xlsx"))
            viewWrapper.getIv_docType().setImageResource(R.mipmap.file_xls);
        else if(docType.equals("ppt") || docType.equals("pptx"))
            viewWrapper.getIv_docType().setImageResource(R.mipmap.file_ppt);
        else if(docType.equals("txt") || docType.equals("rtf"))
            viewWrapper.getIv_docType().setImageResource(R.mipmap.file_txt);
        else if(docType.equals("mp4"))
            viewWrapper.getIv_docType().setImageResource(R.mipmap.file_video);
        else if(docType.equals("pdf"))
            viewWrapper.getIv_docType().setImageResource(R.mipmap.file_pdf);
        else if(docType.equals("png") || docType.equals("jpg") || docType.equals("jpeg"))
            viewWrapper.getIv_docType().setImageResource(R.mipmap.file_pic);
        else
            viewWrapper.getIv_docType().setImageResource(R.mipmap.file_unkonwn);

        // Every branch sets an icon, so a recycled row never keeps the previous row's icon.
        return view;
    }

    /**
     * Finds each child view by id the first time it is asked for and returns the cached reference
     * afterward.
     */
    class ViewWrapper
    {
        private View view;
        private TextView tv_docName;
        private ImageView iv_docType;

        public ViewWrapper(View view)
        {
            this.view = view;
        }

        public TextView getTv_docName()
        {
            if(tv_docName==null)
                tv_docName=(TextView)view.findViewById(R.id.tv_docName);
            return tv_docName;
        }

        public ImageView getIv_docType()
        {
            if(iv_docType==null)
                iv_docType=(ImageView)view.findViewById(R.id.iv_docType);
            return iv_docType;
        }
    }
}
