/*
 * Shows the contacts tab: entry rows for messages, the organization, classes, labels and user
 * groups, plus up to five common contacts read from the local LitePal database for the signed-in
 * user and organization. onActivityCreated reads the account values from private preferences,
 * builds the views and adapter in initView, and only then fills the list in loadCommonContact,
 * which writes into the list that initView created. Clicking an entry row opens
 * ContactListActivity with pathType, pathID and pathName extras naming the branch to browse.
 * Clicking a common contact opens ContactDetailActivity.
 */
package com.evsara.education.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsara.education.BaseFragment;
import com.evsara.education.R;
import com.evsara.education.contact.adapter.ContactListAdapter;
import com.evsara.education.db.model.CommonContact;
import com.evsara.education.message.MessageActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class ContactFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * Static, so one value is shared by every instance; onResume acts only on the value 1 and
     * ignores all others.
     */
    public static int intRefresh=0;

    private String uid;
    private String orgID;
    private String profileID;
    private LinearLayout ll_message;
    private TextView urCount;
    private LinearLayout ll_contact_org;
    private LinearLayout ll_contact_org_group;
    private LinearLayout ll_contact_label;
    private LinearLayout ll_contact_user_group;
    private NoScrollListView common_contact_lv;
    private List<Map<String,String>> mListContact;
    private ContactListAdapter adapterContact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment manager attaches the returned view itself and
        // layout params from container are not applied to the root.
        return inflater.inflate(R.layout.contact_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // uid and orgID default to empty strings when absent, and loadCommonContact uses them
        // unchanged as query arguments.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        // The default "0" means no profile; onClick treats that value as no class and ignores a
        // click on the class row.
        profileID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileID", "0");
        // initView must run first because it creates mListContact and adapterContact, which
        // loadCommonContact clears, fills and notifies; getView() is non-null here because
        // onCreateView has already returned.
        initView();
        loadCommonContact();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater  inflater) {
        // toolbar is an inherited field; this tab makes it visible and sets its own title before
        // adding the search item.
        toolbar.setTitle(R.string.tab_contact_la);
        toolbar.setVisibility(View.VISIBLE);
        inflater.inflate(R.menu.menu_contact, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case R.id.action_search:
                // The search item only opens ContactSearchActivity; the method still returns
                // whatever the base class returns.
                Intent intent = new Intent(getActivity(), ContactSearchActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initView(){
        ll_message = (LinearLayout)getView().findViewById(R.id.ll_message);
        ll_message.setOnClickListener(this);
        urCount = (TextView)getView().findViewById(R.id.urCount);
        // The unread badge shows the stored "urMessage" text as-is; a missing key defaults to "0",
        // which hides the badge.
        if(!getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "urMessage", "0").equals("0")){
            urCount.setVisibility(View.VISIBLE);
            urCount.setText(getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "urMessage", "0"));
        }
        else urCount.setVisibility(View.GONE);

        ll_contact_org=(LinearLayout) getView().findViewById(R.id.ll_contact_org);
        ll_contact_org.setOnClickListener(this);
        ll_contact_org_group=(LinearLayout) getView().findViewById(R.id.ll_contact_org_group);
        // The class row is clickable only when orgType is "3"; otherwise it is hidden, so its case
        // in onClick can only fire for that type.
        if("3".equals(getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgType", "0")))
            ll_contact_org_group.setOnClickListener(this);
        else
            ll_contact_org_group.setVisibility(View.GONE);

        ll_contact_user_group=(LinearLayout) getView().findViewById(R.id.ll_contact_user_group);
        ll_contact_user_group.setOnClickListener(this);
        ll_contact_label=(LinearLayout) getView().findViewById(R.id.ll_contact_label);
        ll_contact_label.setOnClickListener(this);

        ((TextView)getActivity().findViewById(R.id.tv_corp_name)).setText(getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgName", ""));

        common_contact_lv=(NoScrollListView) getView().findViewById(R.id.common_contact_lv);
        common_contact_lv.setOnItemClickListener(this);

        // The adapter keeps this same list, so later loads must change it in place and then
        // notify, never assign a new list.
        mListContact=new ArrayList<Map<String,String>>();
        adapterContact=new ContactListAdapter(getActivity(),mListContact);
        common_contact_lv.setAdapter(adapterContact);
    }

    private void loadCommonContact(){
        mListContact.clear();
        // Both uid and orgID must match, and at most five rows are returned; no order is given, so
        // which five depends on the database.
        List<CommonContact> commonContactList= DataSupport.where("UserID = ? and OrgID=?",uid,orgID).limit(5).find(CommonContact.class);
        for(CommonContact contact:commonContactList){
            Map<String,String> map=new HashMap<String,String>();
            // The contact's PID is stored under "ID", the key onItemClick passes on as the profile
            // id.
            map.put("ID", contact.getPID());
            map.put("ProfileType", contact.getProfileType());
            map.put("Type", contact.getType());
            map.put("UserID", contact.getPUserID());
            map.put("Caption", contact.getCaption());
            map.put("AvatarTS", contact.getAvatarTS());
            map.put("Info1", contact.getInfo1());
            map.put("Info2", contact.getInfo2());
            mListContact.add(map);
        }
        adapterContact.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mListContact directly.
        Map<String,String> mMap =mListContact.get(position);
        Intent intent=new Intent(getActivity(),ContactDetailActivity.class);
        intent.putExtra("profileID", mMap.get("ID"));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_message:
                Intent intent2 = new Intent(getActivity(), MessageActivity.class);
                startActivity(intent2);
                break;
            case R.id.ll_contact_org:
                // The organization branch starts at orgID and uses the stored orgName as its
                // breadcrumb label.
                Intent intent = new Intent(getActivity(), ContactListActivity.class);
                intent.putExtra("pathType", "org");
                intent.putExtra("pathID", orgID);
                intent.putExtra("pathName", getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgName", ""));
                startActivity(intent);
                break;
            case R.id.ll_contact_org_group:
                // With no stored profile the click does nothing; otherwise the class list is
                // rooted at profileID.
                if(!profileID.equals("0")) {
                    Intent intent3 = new Intent(getActivity(), ContactListActivity.class);
                    intent3.putExtra("pathType", "classList");
                    intent3.putExtra("pathID", profileID);
                    intent3.putExtra("pathName", "班级");
                    startActivity(intent3);
                }
                break;
            case R.id.ll_contact_label:
                // Labels are rooted at orgID, while user groups below are rooted at uid.
                Intent intent4 = new Intent(getActivity(), ContactListActivity.class);
                intent4.putExtra("pathType", "labelList");
                intent4.putExtra("pathID", orgID);
                intent4.putExtra("pathName", "标签");
                startActivity(intent4);
                break;
            case R.id.ll_contact_user_group:
                Intent intent5 = new Intent(getActivity(), ContactListActivity.class);
                intent5.putExtra("pathType", "groupList");
                intent5.putExtra("pathID", uid);
                intent5.putExtra("pathName", "用户组");
                startActivity(intent5);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Common contacts reload on resume only when the static flag is 1; the reload clears it.
        if (this.intRefresh == 1) {
            intRefresh = 0;
            loadCommonContact();
        }
        // The reload runs before super.onResume().
        super.onResume();
    }
}
