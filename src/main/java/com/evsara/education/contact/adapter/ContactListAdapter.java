/*
 * Binds a list of contact entries, each a string map, to contact_item rows for a list view. Each
 * row is drawn from its map's Type, Caption, Info1, ProfileType, isSelect, UserID and AvatarTS
 * values. Adapter state shapes the row: selectMode picks which rows get a checkbox, blnEdit shows
 * or hides the delete button, and two optional listeners receive checkbox and delete clicks with
 * the row position. The adapter reads the caller's list directly, so callers change that list and
 * notify the adapter, and checkbox state is taken from each map's isSelect value.
 */
package com.evsara.education.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.RoundImageView;

import java.util.List;
import java.util.Map;

public class ContactListAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> mListAll;
    /**
     * Holds the map of the row being bound; it is reassigned at the start of each getView and only
     * meaningful during that call.
     */
    private Map<String, String> mMap;

    private LayoutInflater layoutInflater;

    /**
     * Mode 0 shows no checkboxes, mode 1 adds them only to entries outside dept, class, label and
     * group, and mode 2 adds them to every row; the two-argument constructor uses 0.
     */
    private int selectMode = 0;

    /**
     * When true, every row shows its delete button. A change takes effect only when rows are bound
     * again, for example after notifyDataSetChanged.
     */
    private boolean blnEdit = false;
    public ContactListAdapter(Context context, List<Map<String, String>> mListAll) {
        this.context = context;
        this.mListAll = mListAll;
        this.selectMode = 0;
    }
    public ContactListAdapter(Context context, List<Map<String, String>> mListAll,int selectMode) {
        this.context = context;
        this.mListAll = mListAll;
        this.selectMode = selectMode;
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

    public void setEditable(boolean edit) {
        this.blnEdit = edit;
    }

    public boolean getEditable() {
        return this.blnEdit;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewWrapper viewWrapper = null;
        View view = convertView;
        // A recycled row reuses its ViewWrapper from the tag, so each row's child views are looked
        // up once.
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.contact_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }
        mMap = mListAll.get(position);

        // 分隔线
        if (position > 0) {
            String currentItemType = mListAll.get(position).get("Type");
            String previousItemType = mListAll.get(position - 1).get("Type");
            if (!currentItemType.equals(previousItemType)) {
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0, 30, 0, 0);
                viewWrapper.getLl_contactItem().setLayoutParams(layoutParam);
            } else {
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0, 4, 0, 0);
                viewWrapper.getLl_contactItem().setLayoutParams(layoutParam);
            }
        } else {
            viewWrapper.getLl_contactItem().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        viewWrapper.getTv_caption().setText(mMap.get("Caption"));
        // The label is cleared first so a recycled row never keeps the previous entry's type.
        // ProfileType 1 to 3 sets a fixed label, and any other value, or no key, leaves it empty.
        viewWrapper.getTv_profileType().setText("");
        if (mMap.containsKey("ProfileType")) {
            switch (mMap.get("ProfileType")) {
                case "1": // 学生
                    viewWrapper.getTv_profileType().setText("学生");
                    break;
                case "2": // 教师
                    viewWrapper.getTv_profileType().setText("教师");
                    break;
                case "3": // 座机
                    viewWrapper.getTv_profileType().setText("座机");
                    break;
                default:

                    break;
            }
        }
        viewWrapper.getTv_info().setText(mMap.get("Info1"));
        // The delete button's visibility follows blnEdit. Its listener below is set again on every
        // bind so it reports the position this row now shows, not the one it was created for, and
        // clicks are dropped while no delete listener is registered.
        if (blnEdit) {
            viewWrapper.getBtn_delete().setVisibility(View.VISIBLE);
        } else {
            viewWrapper.getBtn_delete().setVisibility(View.GONE);
        }
        // 删除按钮
        viewWrapper.getBtn_delete().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dListener != null) {
                    dListener.onDelClick(v, position);
                }
            }
        });

        // The container types dept, class, label and group keep the more arrow in every mode. In
        // mode 1 they get no checkbox, so only other entries can be picked; in mode 2 they can be
        // checked too.
        if (selectMode == 0) {
            viewWrapper.getCb_select().setVisibility(View.GONE);
            viewWrapper.getIv_more().setVisibility(View.VISIBLE);
        } else if (selectMode == 1) {
            if ("dept".equals(mMap.get("Type")) || "class".equals(mMap.get("Type")) || "label".equals(mMap.get("Type")) || "group".equals(mMap.get("Type"))) {
                viewWrapper.getCb_select().setVisibility(View.GONE);
                viewWrapper.getIv_more().setVisibility(View.VISIBLE);
            } else {
                viewWrapper.getCb_select().setVisibility(View.VISIBLE);
                // A checkbox counts as selected only when isSelect is exactly the string "1". A
                // missing key or any other value clears it, which also resets recycled rows.
                if ("1".equals(mMap.get("isSelect"))) {
                    viewWrapper.getCb_select().setSelected(true);  // 选中
                } else {
                    viewWrapper.getCb_select().setSelected(false); // 不选
                }
                viewWrapper.getIv_more().setVisibility(View.GONE);
            }
            // As with the delete button, the checkbox listener is reattached on each bind so the
            // reported position matches the row.
            viewWrapper.getCb_select().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onCheckBoxClick(v, position);
                    }
                }
            });
        } else if (selectMode == 2) {
            if ("dept".equals(mMap.get("Type")) || "class".equals(mMap.get("Type")) || "label".equals(mMap.get("Type")) || "group".equals(mMap.get("Type"))) {
                viewWrapper.getCb_select().setVisibility(View.VISIBLE);
                if ("1".equals(mMap.get("isSelect"))) {
                    viewWrapper.getCb_select().setSelected(true);  // 选中
                } else {
                    viewWrapper.getCb_select().setSelected(false); // 不选
                }
                viewWrapper.getIv_more().setVisibility(View.VISIBLE);
            } else {
                viewWrapper.getCb_select().setVisibility(View.VISIBLE);
                if ("1".equals(mMap.get("isSelect"))) {
                    viewWrapper.getCb_select().setSelected(true);  // 选中
                } else {
                    viewWrapper.getCb_select().setSelected(false); // 不选
                }
                viewWrapper.getIv_more().setVisibility(View.GONE);
            }

            viewWrapper.getCb_select().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onCheckBoxClick(v, position);
                    }
                }
            });
        }
        // The background, and a reused row's pending avatar load, are cleared before the
        // Type-specific image is set.
        viewWrapper.getIv_avatar().setBackgroundResource(0);
        Glide.clear(viewWrapper.getIv_avatar());
        // Container types get fixed icons, a profile loads its avatar from the resource server,
        // and any other Type gets no image here.
        if ("dept".equals(mMap.get("Type"))) {
            viewWrapper.getIv_avatar().setImageResource(R.mipmap.icon_org_contact);
        } else if ("class".equals(mMap.get("Type"))) {
            viewWrapper.getIv_avatar().setImageResource(R.mipmap.icon_org_group_contact);
        } else if ("group".equals(mMap.get("Type"))) {
            viewWrapper.getIv_avatar().setImageResource(R.mipmap.icon_user_group_contact);
        } else if ("label".equals(mMap.get("Type"))) {
            viewWrapper.getIv_avatar().setImageResource(R.mipmap.icon_label_contact);
        } else if ("profile".equals(mMap.get("Type"))) {
            // UserID may be absent or the text "null", and both show the no-user icon. Otherwise
            // the URL is the download base, the UserID, "/avatar/header.jpg?" and AvatarTS: UserID
            // 42 with AvatarTS 7 gives base + "42/avatar/header.jpg?7", and a new AvatarTS gives a
            // new URL.
            if (mMap.get("UserID") != null && !mMap.get("UserID").equals("null")) {
                Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("UserID") + "/avatar/header.jpg?" + mMap.get("AvatarTS")).placeholder(R.mipmap.cts_user_d_avatar).centerCrop().into(viewWrapper.getIv_avatar());
            } else {
                viewWrapper.getIv_avatar().setImageResource(R.mipmap.cts_user_none);
            }
        }
        return view;
    }

    public void setOnCheckBoxClickListener(onCBClickListener listener) {
        mListener = listener;
    }

    /**
     * Receives checkbox clicks in modes 1 and 2 with the row's list position; it may stay null.
     */
    private onCBClickListener mListener = null;

    public interface onCBClickListener {
        void onCheckBoxClick(View view, int position);
    }

    public void setOnDelClickListener(onDelClickListener listener) {
        dListener = listener;
    }

    /**
     * Receives delete-button clicks with the row's list position; it may stay null.
     */
    private onDelClickListener dListener = null;

    public interface onDelClickListener {
        void onDelClick(View view, int position);
    }

    /**
     * Caches each child view on first request, so findViewById runs at most once per view for a
     * given row view, however often that row is recycled.
     */
    class ViewWrapper {

        private View view;
        public ViewWrapper(View view) {
            this.view = view;
        }

        private LinearLayout ll_contactItem;
        public LinearLayout getLl_contactItem() {
            if (ll_contactItem == null) {
                ll_contactItem = (LinearLayout) view.findViewById(R.id.ll_contactItem);
            }
            return ll_contactItem;
        }

        private CheckBox cb_select;

        public CheckBox getCb_select() {
            if (cb_select == null) {
                cb_select = (CheckBox) view.findViewById(R.id.cb_select);
            }
            return cb_select;
        }

        private RoundImageView iv_avatar;

        public RoundImageView getIv_avatar() {
            if (iv_avatar == null) {
                iv_avatar = (RoundImageView) view.findViewById(R.id.iv_avatar);
            }
            return iv_avatar;
        }


        private TextView tv_caption;

        public TextView getTv_caption() {
            if (tv_caption == null) {
                tv_caption = (TextView) view.findViewById(R.id.tv_caption);
            }
            return tv_caption;
        }

        private TextView tv_profileType;

        public TextView getTv_profileType() {
            if (tv_profileType == null) {
                tv_profileType = (TextView) view.findViewById(R.id.tv_profileType);
            }
            return tv_profileType;
        }

        private TextView tv_info;

        public TextView getTv_info() {
            if (tv_info == null) {
                tv_info = (TextView) view.findViewById(R.id.tv_info);
            }
            return tv_info;
        }

        private ImageView iv_more;

        public ImageView getIv_more() {
            if (iv_more == null) {
                iv_more = (ImageView) view.findViewById(R.id.iv_more);
            }
            return iv_more;
        }

        private ImageView btn_delete;

        public ImageView getBtn_delete() {
            if (btn_delete == null) {
                btn_delete = (ImageView) view.findViewById(R.id.btn_delete);
            }
            return btn_delete;
        }
    }
}
