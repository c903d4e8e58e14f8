package com.evsara.education.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CalendarView;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 日期选择: starts at the "initDate" extra when it is a yyyy-MM-dd date; returns the picked day as "selDate"
 * (epoch milliseconds).
 */
public class CalSelectActivity extends BaseActivity {

    private CalendarView calendarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cal_select_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("选择日期");
        setSupportActionBar(toolbar);

        calendarView = (CalendarView) findViewById(R.id.calendarView);
        CharSequence initDate = getIntent().getCharSequenceExtra("initDate");
        try {
            calendarView.setDate(new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(initDate)).getTime());
        } catch (ParseException e) {
            // a prompt instead of a date: start at today
        }
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("selDate", calendarView.getDate());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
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
