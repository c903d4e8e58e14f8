package com.evsara.education.letter;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.letter.adapter.LetterSignAdapter;

import java.util.List;
import java.util.Map;

/**
 * 签收情况: the letter's sign list (extra "signList"), signed or not per reader.
 */
public class SignListActivity extends BaseActivity {

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_list_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_sign_list);
        setSupportActionBar(toolbar);

        List<Map<String, String>> mList = (List<Map<String, String>>) getIntent().getSerializableExtra("signList");
        ListView signList_lv = (ListView) findViewById(R.id.signList_lv);
        signList_lv.setAdapter(new LetterSignAdapter(this, mList));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
