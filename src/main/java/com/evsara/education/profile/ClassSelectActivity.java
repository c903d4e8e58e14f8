/*
 * Lists every class stored locally and lets the user choose which one is current. initView loads
 * all Classs rows through LitePal and gives that same list to the adapter. A tap rewrites the
 * blnCurrent flag across the whole list, saves every row, sets ProfileFragment.intRefresh and
 * closes the screen. Other screens, such as ClassWallActivity and ClassmateFragment, find the
 * current class by querying blnCurrent = 1.
 */
package com.evsara.education.profile;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.db.model.Classs;
import com.evsara.education.profile.adapter.ClassSelectAdapter;
import com.evsara.education.utility.ParameterUtil;

import java.util.List;

import org.litepal.crud.DataSupport;

public class ClassSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private List<Classs> classes;
    private ClassSelectAdapter adapter;
    private ListView class_listView;
    private String uid;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.class_select_activity);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_class_select));
        setSupportActionBar(toolbar);
        uid=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","0");
        initView();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.actbar_close);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button shows the close icon set in onCreateOptionsMenu, and pressing it
            // finishes the activity.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        class_listView = (ListView)findViewById(R.id.class_listView);
        class_listView.setOnItemClickListener(this);

        // The list the adapter shows is the same instance kept in classes, so the position passed
        // to onItemClick indexes the row the user tapped.
        classes=DataSupport.findAll(Classs.class);
        adapter = new ClassSelectAdapter(this,classes);
        class_listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Classs selClass = classes.get(position);
        // Every row is first reset to 0, and then the row whose ClassID matches the selection is
        // set to 1. This clears the previous current class in the same pass.
        for(Classs classs:classes){
            classs.setBlnCurrent(0);
            if(classs.getClassID() == selClass.getClassID())
                classs.setBlnCurrent(1);
        }
        adapter.notifyDataSetChanged();
        // All rows are saved, not just the selected one, so the cleared flag of the previously
        // current class also reaches the database.
        DataSupport.saveAll(classes);
        // This flag is a static field, so it is process-wide state rather than a result returned
        // to the calling screen.
        ProfileFragment.intRefresh = 1;
        finish();
        // Called right after finish so that this closing uses the popup_show and popup_hide
        // animations.
        overridePendingTransition(R.anim.popup_show, R.anim.popup_hide);
    }
}
