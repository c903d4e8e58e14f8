/*
 * An EditText set up as a one-line search field: the soft keyboard shows a search action, and a
 * default hint is used when the layout gives none. Its editor-action listener turns both the
 * keyboard's search action and a hardware Enter key into a single onSearchClick call that carries
 * the current text.
 */
package com.evsara.education.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evsara.education.R;

/**
 * One-line search box; the keyboard's search key reports the typed text.
 */
public class MySearchView extends AppCompatEditText {

    private OnSearchClickListener mListener;

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        if (getHint() == null) setHint(R.string.search_hint);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboards send IME_ACTION_SEARCH with a null event, while a hardware Enter
                // arrives with an event for key down and another for key up.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Only key down reports, so one Enter press gives one callback. Returning true
                    // for key up as well keeps the field from handling Enter itself.
                    if (mListener != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
                        mListener.onSearchClick(MySearchView.this, getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnSearchClickListener(OnSearchClickListener listener) {
        mListener = listener;
    }

    public interface OnSearchClickListener {
        void onSearchClick(View view, String searchText);
    }
}
