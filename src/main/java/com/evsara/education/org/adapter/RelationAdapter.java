/*
 * Adapter that draws each identity map from the list shared with RelationManageActivity as one
 * row: organisation name and logo, profile name and type, and markers for the selected and default
 * identities. getView reuses row views through a ViewWrapper kept in the view's tag and rebinds
 * both swipe buttons on every call, so they report the row's current position with type 1 or 2 to
 * the registered onRightItemClickListener. The listener is optional; with none set the buttons do
 * nothing.
 */
package com.evsara.education.org.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;

import java.util.List;
import java.util.Map;

/**
 * 身份适配器
 **/
public class RelationAdapter extends BaseAdapter {
    private Context mContext = null;
    /**
     * Holds the caller's list itself, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> mListAll = null;
    private onRightItemClickListener mListener = null;

    public RelationAdapter(Context context, List<Map<String, Object>> mListAll) {
        this.mContext = context;
        this.mListAll = mListAll;
    }

    @Override
    public int getCount() {
        return mListAll.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * type is 1 for the first right-side button and 2 for the second.
     */
    public static interface onRightItemClickListener {
        void onRightItemClick(View v, int position, int type);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewWrapper viewWrapper = null;
        // A new row view is inflated only when none is offered for reuse; otherwise its
        // ViewWrapper comes back from the tag set here.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.relation_item, null);
            viewWrapper = new ViewWrapper(view);
            // 绑定Tag
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }
        Map<String, Object> map = mListAll.get(position);
        // blnSelect and blnPrimary are compared with equals(1), so they show only when the stored
        // value is an Integer equal to 1; any other value hides the marker.
        if (map.get("blnSelect").equals(1)) {
            viewWrapper.getIv_selector().setVisibility(View.VISIBLE);
        } else {
            viewWrapper.getIv_selector().setVisibility(View.GONE);
        }
        if (map.get("blnPrimary").equals(1)) {
            viewWrapper.getIv_primary().setVisibility(View.VISIBLE);
        } else {
            viewWrapper.getIv_primary().setVisibility(View.GONE);
        }
        viewWrapper.getTv_orgName().setText(map.get("OrgName").toString());
        // ProfileID holding the text "null" means an uncertified identity: the type label is
        // hidden and the name shows "未认证".
        if ("null".equals(map.get("ProfileID"))) {
            viewWrapper.getTv_profileType().setVisibility(View.GONE);
            viewWrapper.getTv_profileName().setText("未认证");
        } else {
            viewWrapper.getTv_profileType().setVisibility(View.VISIBLE);
            //显示身份类型
            viewWrapper.getTv_profileType().setText(map.get("ProfileType").equals("1") ? "(学生)" : "(教师)");
            viewWrapper.getTv_profileName().setText(map.get("ProfileName").toString());
        }
        // LogoTS is appended as a query string, so a changed value gives a new URL and the logo is
        // loaded again instead of reusing the image cached for the old URL; the default logo shows
        // until it arrives.
        Glide
                .with(mContext)
                .load(ParameterUtil.resourceDownloadUrl + map.get("OrgID") + "/logo/logo.png?" + map.get("LogoTS"))
                .placeholder(R.mipmap.default_org_logo)
                .into(viewWrapper.getIv_orgLogo());
        // Listeners are set again on every getView because recycled rows would otherwise report
        // the position they showed before.
        viewWrapper.getItem_right_txt1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    //点击右边部分 执行相应事件
                    mListener.onRightItemClick(v, position, 1);
                }
            }
        });
        viewWrapper.getItem_right_txt2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    //点击右边部分 执行相应事件
                    mListener.onRightItemClick(v, position, 2);
                }
            }
        });
        return view;
    }

    public void setOnRightItemClickListener(onRightItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Each getter looks up its view with findViewById on first use and caches it, so a reused row
     * does at most one lookup per child view.
     */
    static class ViewWrapper {
        View view;
        TextView tv_orgName;
        TextView tv_profileName;
        TextView tv_profileType;
        ImageView iv_orgLogo;
        ImageView iv_primary;
        ImageView iv_selector;
        TextView item_right_txt1;
        TextView item_right_txt2;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getTv_orgName() {
            if (tv_orgName == null) {
                tv_orgName = (TextView) view.findViewById(R.id.tv_orgName);
            }
            return tv_orgName;
        }

        public TextView getTv_profileName() {
            if (tv_profileName == null) {
                tv_profileName = (TextView) view.findViewById(R.id.tv_profileName);
            }
            return tv_profileName;
        }

        public TextView getTv_profileType() {
            if (tv_profileType == null) {
                tv_profileType = (TextView) view.findViewById(R.id.tv_profileType);
            }
            return tv_profileType;
        }

        public ImageView getIv_orgLogo() {
            if (iv_orgLogo == null) {
                iv_orgLogo = (ImageView) view.findViewById(R.id.iv_orgLogo);
            }
            return iv_orgLogo;
        }

        public ImageView getIv_primary() {
            if (iv_primary == null) {
                iv_primary = (ImageView) view.findViewById(R.id.iv_primary);
            }
            return iv_primary;
        }

        public ImageView getIv_selector() {
            if (iv_selector == null) {
                iv_selector = (ImageView) view.findViewById(R.id.iv_selector);
            }
            return iv_selector;
        }

        public TextView getItem_right_txt1() {
            if (item_right_txt1 == null) {
                item_right_txt1 = (TextView) view.findViewById(R.id.item_right_txt1);
            }
            return item_right_txt1;
        }

        public TextView getItem_right_txt2() {
            if (item_right_txt2 == null) {
                item_right_txt2 = (TextView) view.findViewById(R.id.item_right_txt2);
            }
            return item_right_txt2;
        }
    }
}
