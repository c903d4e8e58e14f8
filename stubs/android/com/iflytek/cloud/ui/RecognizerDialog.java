// Stand-in for iFlytek's RecognizerDialog, in place of a microphone and the speech service: show() shows a
// "listening" dialog, then reports the words of the system property "iflytek.words" as one result in iFlytek's JSON
// ({"sn":1,"ls":true,"ws":[{"cw":[{"w":...}]},...]}, a ws entry per space-separated word, spaces kept), or, with no
// words set, a SpeechError; then it closes.
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizerDialog extends Dialog {
    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, InitListener initListener) {
        super(context);
        TextView text = new TextView(context);
        text.setText("请说话…");
        text.setTextSize(18);
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismiss();
                String words = System.getProperty("iflytek.words", "");
                if (words.isEmpty()) {
                    listener.onError(new SpeechError(10118, "您好像没有说话哦."));
                    return;
                }
                try {
                    JSONArray ws = new JSONArray();
                    for (String w : words.split("(?<=\\s)")) {
                        ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", w))));
                    }
                    listener.onResult(new RecognizerResult(new JSONObject().put("sn", 1).put("ls", true)
                            .put("ws", ws).toString()), true);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
