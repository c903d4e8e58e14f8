/*
 * Exercises the messaging screens against the stub server from AppTestBase: the inbox of
 * conversations, one author's conversation, the system message list and the compose screen. Each
 * test logs in as a seeded user, starts an activity and waits on the rendered list through the
 * list and rows helpers. It then checks both the activity started and the rows the server now
 * holds. Deletes, read marks and sends are therefore verified on server data, not only on screen.
 * Paging tests seed extra rows to push each list past one page.
 */
package com.evsara.education.message;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.activity.ActivityDetailActivity;
import com.evsara.education.contact.CtsSelectActivity;
import com.evsara.education.coor.CoorDetailActivity;
import com.evsara.education.letter.LetterDetailActivity;
import com.evsara.education.news.NewsDetailActivity;
import com.evsara.education.topic.TopicDetailActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.evsara.education.letter.LetterTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static webservice.WebService.str;

public class MessageTest extends AppTestBase {

    /**
     * Opens the conversation with u1, the other party in the seeded messages for the student u2.
     */
    static Intent author() {
        return new Intent().putExtra("authorID", "u1").putExtra("authorName", "王老师");
    }

    /**
     * Returns the server's current row, so a lookup made after an action sees its updated fields.
     */
    JsonObject message(String id) {
        return server.find("messages", "MessageID", id);
    }

    /** Taps the message of the conversation at the index, which opens its sheet. */
    static void tapMessage(ListView lv, int index) {
        // Builds a fresh row view from the adapter instead of a laid-out child, so it works
        // whether or not the list has laid out that row; the click lands on the content text.
        adapter(lv).getView(index, null, lv).findViewById(R.id.tv_content).performClick();
    }

    @Test
    public void inboxOpensConversationsAndDeletesOne() {
        login("student");
        MessageActivity m = start(MessageActivity.class, new Intent());
        ListView lv = m.findViewById(R.id.msg_listV);
        // The list helper joins row fields with a bar; the first inbox row shows the author, the
        // latest message and a third field of 2.
        waitFor(() -> list(lv).startsWith("王老师|复习时多看看错题本。|2|"));
        lv.performItemClick(null, 2, 0);
        Intent conversation = next(m, AuthorMsgActivity.class);
        assertEquals("u1", conversation.getStringExtra("authorID"));
        assertEquals("王老师", conversation.getStringExtra("authorName"));
        shadowOf(m).clickMenuItem(R.id.action_add);
        next(m, MsgAddActivity.class);

        // The right-hand text of row 0 asks to delete the conversation, and the dialog's confirm
        // button carries it out.
        adapter(lv).getView(0, null, lv).findViewById(R.id.item_right_txt).performClick();
        tapDialog(R.id.delete_ok);
        waitFor(() -> rows(lv) == 0);
        // Deleting the conversation leaves the student no unread received messages, flags
        // SenderDel on message 2, which the student sent, and leaves message 1 without that field.
        assertTrue(server.rows("messages", x -> "u2".equals(str(x, "ReceiverID")) && "0".equals(str(x, "ReadMark"))).isEmpty());
        assertEquals("1", str(message("2"), "SenderDel"));
        assertFalse(message("1").has("SenderDel"));
    }

    @Test
    public void conversationOpensCopiesDeletesAndSends() {
        login("student");
        AuthorMsgActivity a = start(AuthorMsgActivity.class, author());
        ListView lv = a.findViewById(R.id.msg_author_listV);
        // The pattern pins the three seeded messages in order, oldest first, while leaving the
        // other fields free.
        waitFor(() -> list(lv).matches("[^|]*\\|李明同学,请查看期中考试安排。\\|[^|]*\\|好的,王老师。\\|[^|]*\\|复习时多看看错题本。\\|"));

        tapMessage(lv, 0);
        // Opening the sheet on a received message sets its ReadMark to 1 on the server.
        waitFor(() -> "1".equals(str(message("1"), "ReadMark")));
        tapDialog(R.id.op_middle);
        assertEquals("1", next(a, LetterDetailActivity.class).getStringExtra("letterID"));
        tapMessage(lv, 0);
        tapDialog(R.id.op_start);
        // The copy action puts the message content on the system clipboard.
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("李明同学,请查看期中考试安排。", clipboard.getText().toString());

        tapMessage(lv, 2);
        // Row 2's sheet hides the middle action, so only copy and delete are offered for it.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.op_middle).getVisibility());
        tapDialog(R.id.op_end);
        waitFor(() -> rows(lv) == 2);
        // Deleting a received message sets ReceiverDel on it, and the list shrinks from three rows
        // to two.
        assertEquals("1", str(message("3"), "ReceiverDel"));

        // The property sets the words the voice button is expected to put into the text box.
        System.setProperty("iflytek.words", "明天 交 作业");
        a.findViewById(R.id.btn_voice).performClick();
        EditText content = a.findViewById(R.id.content_edt);
        waitFor(() -> content.getText().toString().equals("明天 交 作业"));
        a.findViewById(R.id.tv_send).performClick();
        waitFor(() -> list(lv).endsWith("|明天 交 作业|"));
        assertEquals("u1", str(message("4"), "ReceiverID"));
        content.setText("好");
        // One Enter press goes out as two key events; a single server row with this content shows
        // that only one of them sends.
        a.dispatchKeyEvent(enter(0));
        a.dispatchKeyEvent(enter(1));
        waitFor(() -> list(lv).endsWith("|好|"));
        assertEquals(1, server.rows("messages", x -> "好".equals(str(x, "Content"))).size());
    }

    @Test
    public void aFailedLoadMoreStopsAndTheNextOneLoadsThatPage() {
        // Extra conversations, old messages from u1 and read system messages push every list past
        // its first page.
        addRows(server, "users", 10, "{\"UserID\":\"v#\",\"Caption\":\"家长#\",\"AvatarTS\":\"1\"}");
        addRows(server, "messages", 10, "{\"MessageID\":\"m#\",\"SenderID\":\"v#\",\"ReceiverID\":\"u2\",\"Content\":\"您好\","
                + "\"AddTime\":\"2026-11-# 08:00:00\",\"ReadMark\":\"1\"}");
        addRows(server, "messages", 12, "{\"MessageID\":\"o#\",\"SenderID\":\"u1\",\"ReceiverID\":\"u2\",\"Content\":\"旧消息#\","
                + "\"AddTime\":\"2026-10-# 08:00:00\",\"ReadMark\":\"1\"}");
        addRows(server, "systemMessages", 6, "{\"MessageID\":\"t#\",\"UserID\":\"u2\",\"OrgID\":\"o1\",\"Title\":\"旧通知#\","
                + "\"Content\":\"\",\"AddTime\":\"2026-10-# 08:00:00\",\"ReadMark\":\"1\"}");
        login("student");
        ListView inbox = start(MessageActivity.class, new Intent()).findViewById(R.id.msg_listV);
        ListView live = start(LiveListActivity.class, new Intent()).findViewById(R.id.liveList_lv);
        ListView thread = start(AuthorMsgActivity.class, author()).findViewById(R.id.msg_author_listV);
        // Each list first shows 10 rows, which makes 10 the page size here.
        waitFor(() -> rows(inbox) == 10 && rows(live) == 10 && rows(thread) == 10);
        failOnceThenLoadMore(inbox, inbox.getCount() - 1);
        failOnceThenLoadMore(live, live.getCount() - 1);
        // The conversation loads older messages from its top row, while the other two load from
        // their last row.
        failOnceThenLoadMore(thread, 0);
        // 11, 11 and 15 are every row seeded for each list, so the page whose load failed is
        // fetched on the retry rather than skipped.
        waitFor(() -> rows(inbox) == 11 && rows(live) == 11 && rows(thread) == 15);
    }

    @Test
    public void sendingAfterOlderPagesShowsTheNewMessage() {
        for (int i = 1; i <= 12; i++) {
            server.data.getAsJsonArray("messages").add(new JsonParser().parse("{\"MessageID\":\"" + (10 + i)
                    + "\",\"SenderID\":\"u1\",\"ReceiverID\":\"u2\",\"Content\":\"旧消息" + i
                    + "\",\"AddTime\":\"2026-12-" + String.format("%02d", i) + " 08:00:00\",\"ReadMark\":\"1\"}"));
        }
        login("student");
        AuthorMsgActivity a = start(AuthorMsgActivity.class, author());
        ListView lv = a.findViewById(R.id.msg_author_listV);
        waitFor(() -> rows(lv) == 10);
        // Tapping the top row loads the older page, bringing the conversation to all 15 messages.
        lv.getAdapter().getView(0, null, lv).performClick();
        waitFor(() -> rows(lv) == 15 && list(lv).contains("旧消息1|"));
        a.<EditText>findViewById(R.id.content_edt).setText("收到");
        a.findViewById(R.id.tv_send).performClick();
        waitFor(() -> list(lv).endsWith("|收到|"));
        // After a send the list is back to one page of 10 ending with the new message, so sending
        // reloads from the newest page.
        assertEquals(10, rows(lv));
    }

    @Test
    public void systemMessagesOpenWhatTheyPointAt() {
        login("student");
        LiveListActivity l = start(LiveListActivity.class, new Intent());
        ListView lv = l.findViewById(R.id.liveList_lv);
        waitFor(() -> rows(lv) == 5);
        // The newest system message, the letter notice, is listed first.
        assertTrue(list(lv).startsWith("新信件|"));
        Class<?>[] opens = {LetterDetailActivity.class, CoorDetailActivity.class, TopicDetailActivity.class,
                NewsDetailActivity.class, ActivityDetailActivity.class};
        String[] extras = {"letterID", "coorID", "topicID", "infoID", "activityID"};
        for (int i = 0; i < opens.length; i++) {
            lv.performItemClick(null, i + 1, 0);
            assertEquals("1", next(l, opens[i]).getStringExtra(extras[i]));
        }
        // Opening each system message marks it read, leaving none with ReadMark 0.
        waitFor(() -> server.rows("systemMessages", x -> "0".equals(str(x, "ReadMark"))).isEmpty());
    }

    @Test
    public void newMessageReachesEachRecipient() {
        login("teacher");
        // The contact card is a map of profile id, caption and user id; passed as mUserList it
        // presets the recipient, and the label shows its caption.
        Map<String, String> card = new HashMap<>();
        card.put("ID", "p2");
        card.put("Caption", "李明");
        card.put("UserID", "u2");
        MsgAddActivity fromCard = start(MsgAddActivity.class, new Intent().putExtra("mUserList", (Serializable) card));
        assertEquals("李明", ((android.widget.TextView) fromCard.findViewById(R.id.tv_userList)).getText().toString());
        fromCard.<EditText>findViewById(R.id.content_edt).setText("明天家长会");
        fromCard.findViewById(R.id.tv_send).performClick();
        // A successful send finishes the compose screen.
        waitFor(fromCard::isFinishing);

        MsgAddActivity add = start(MsgAddActivity.class, new Intent());
        add.<EditText>findViewById(R.id.content_edt).setText("请带好笔记本");
        add.findViewById(R.id.tv_send).performClick();
        // Sending with no recipient shows a prompt instead of finishing.
        waitFor(() -> screen(add).contains("请选择收件人！"));
        add.findViewById(R.id.ll_cts_select).performClick();
        Intent pick = next(add, CtsSelectActivity.class);
        assertEquals(1, pick.getIntExtra("selectMode", 0));
        // The picker returns its choices as a list of cards under mChooseList, here the same card.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("mChooseList",
                (Serializable) new java.util.ArrayList<>(Collections.singletonList(card))));
        add.findViewById(R.id.tv_send).performClick();
        waitFor(add::isFinishing);

        // Logged in as the student again, the inbox's top conversation shows the teacher's later
        // message with a third field of 4, so both sends reached u2.
        login("student");
        MessageActivity inbox = start(MessageActivity.class, new Intent());
        waitFor(() -> list(inbox.findViewById(R.id.msg_listV)).startsWith("王老师|请带好笔记本|4|"));
    }
}
