/*
 * Robolectric tests of the phone information entry: looking up a number's comments and mark from a
 * comment service, and sending a new comment. setUp runs StartApp.installStandIns before opening
 * drawer entry 2, so the service is up when the pages start, and tearDown stops it. The service
 * helper talks to the same service over HTTP to seed comments and to read back what the app sent,
 * while the BlockingTest instance supplies open, page and the list helpers, with its activity
 * field holding the launched activity.
 */
package com.galrazo.spamblocker;

import static com.galrazo.spamblocker.BlockingTest.row;
import static com.galrazo.spamblocker.BlockingTest.rows;
import static com.galrazo.spamblocker.BlockingTest.text;
import static com.galrazo.spamblocker.BlockingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrazo.navigation.TabFragment;
import com.galrazo.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest {
    static final String NUMBER = "+16502530000";
    /**
     * Supplies the screen helpers; its activity field is filled by open in setUp.
     */
    final BlockingTest screen = new BlockingTest();

    @Before
    public void setUp() throws Exception {
        StartApp.installStandIns();
        screen.open(2);
    }

    @After
    public void tearDown() {
        StartApp.stopStandIns();
    }

    /**
     * Sends a form to the comment service, or reads it with a null form.
     */
    String service(String number, String form) throws Exception {
        // The URL is formatted from a resource string with the URL-encoded number, so "+" travels
        // as "%2B", and "us" as the second argument.
        URL url = new URL(String.format(screen.activity.getString(R.string.u), URLEncoder.encode(number, "utf-8"), "us"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With a form the request is a POST carrying it as its body; with a null form it is a
        // plain GET that returns what is stored.
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            // The reply is decoded as windows-1251.
            return new String(in.readAllBytes(), "windows-1251");
        }
    }

    PhoneInfoFragment lookUp(String number) throws Exception {
        PhoneInfoFragment info = screen.page(PhoneInfoFragment.class, 0);
        info.phoneNumberView.setText(number);
        View start = info.getView().findViewById(R.id.startButton);
        // The wait relies on the start button being enabled again once the reply has been shown.
        start.performClick();
        waitFor(() -> start.isEnabled());
        return info;
    }

    @Test
    public void aLookUpShowsTheMarkInItsColourAndTheComments() throws Exception {
        // NUMBER gets scores 2 and 5 and another number a 9, so NUMBER's mark below is "4" for an
        // average of 3.5, and only two of the comments are listed.
        assertEquals("{\"result\": \"OK\"}", service(NUMBER, "text=Robot%20calls&name=Web&score=2&group=1"));
        service(NUMBER, "text=Survey%2C%20twice&name=&score=5&group=5");
        service("+16502530009", "text=Other&name=Web&score=9&group=1");
        PhoneInfoFragment info = lookUp(NUMBER);

        TextView mark = info.getView().findViewById(R.id.totalScore);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals("4", mark.getText().toString());
        // A mark of 4 is shown on #ffe3a0.
        assertEquals(Color.parseColor("#ffe3a0"), ((ColorDrawable) mark.getBackground()).getColor());
        ListView list = info.getListView();
        assertEquals(2, rows(list));
        View first = row(list, 0);
        assertEquals("2", text(first, R.id.score));
        assertEquals("Robot calls", text(first, R.id.comment));
        assertEquals("Web", text(first, R.id.source));
        // The first comment has the source "Web", so its source line is shown; the second was sent
        // with an empty name, and its line is gone.
        assertEquals(View.VISIBLE, ((View) first.findViewById(R.id.source).getParent()).getVisibility());
        assertTrue(text(first, R.id.date).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        View second = row(list, 1);
        assertEquals(View.GONE, ((View) second.findViewById(R.id.source).getParent()).getVisibility());

        // Adding a comment moves the pager to page 1 with the looked-up number already filled in.
        info.getView().findViewById(R.id.addCommentButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TabFragment.mViewPager.getCurrentItem());
        assertEquals(NUMBER, text(screen.activity.getWindow().getDecorView(), R.id.commentPhoneNumber));
    }

    @Test
    public void aNumberWithoutCommentsShowsTheNotice() throws Exception {
        PhoneInfoFragment info = lookUp(NUMBER);
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.noComment).getVisibility());
        assertEquals(View.GONE, info.getView().findViewById(R.id.totalScore).getVisibility());
    }

    @Test
    public void aStoppedServiceShowsTheConnectionError() throws Exception {
        // With the service stopped before the lookup, the connection fails and the list's empty
        // view shows the connection error.
        StartApp.stopStandIns();
        PhoneInfoFragment info = lookUp(NUMBER);
        assertEquals(screen.activity.getString(R.string.connectionError), text(info.getView(), android.R.id.empty));
    }

    @Test
    public void invalidCommentsAreSkippedAndErrorRepliesShown() throws Exception {
        PhoneInfoFragment info = screen.page(PhoneInfoFragment.class, 0);
        String valid = "{\"score\": \"7\", \"date\": \"01.02.2026 10:00:00\", \"title\": \"\", \"comment\": \"ok\", \"source\": \"\"}";
        String badDate = "{\"score\": \"3\", \"date\": \"yesterday\", \"title\": \"\", \"comment\": \"bad\", \"source\": \"\"}";
        // loadComments is fed JSON directly: the comment whose date "yesterday" cannot be read is
        // dropped and only the valid one is listed.
        info.loadComments("{\"comments\": [" + badDate + ", " + valid + "], \"mark\": 7}");
        assertEquals(1, rows(info.getListView()));
        assertEquals("ok", text(row(info.getListView(), 0), R.id.comment));

        // The adapter is cleared so the next load starts empty; with only invalid comments the
        // notice shows and the mark stays hidden, though the reply gives a mark of 3.
        info.setListAdapter(null);
        info.loadComments("{\"comments\": [" + badDate + "], \"mark\": 3}");
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.noComment).getVisibility());
        assertEquals(View.GONE, info.getView().findViewById(R.id.totalScore).getVisibility());

        // A reply with an "error" key shows its text in the empty view.
        info.loadComments("{\"error\": \"Busy\"}");
        assertEquals("Busy", text(info.getView(), android.R.id.empty));
    }

    @Test
    public void aCommentIsSentAndTheFormCleared() throws Exception {
        PhoneCommentFragment comment = screen.page(PhoneCommentFragment.class, 1);
        // The scores run from green to red.
        for (int score : new int[] {1, 9}) {
            // Score buttons have the id score + 99, so score 1 is id 100 and score 9 is id 108;
            // the first layer carries the colour.
            LayerDrawable background = (LayerDrawable) comment.scoreScroll.findViewById(score + 99).getBackground();
            assertEquals(Color.parseColor(score == 1 ? "#669900" : "#cc0000"),
                    ((GradientDrawable) background.getDrawable(0)).getColor().getDefaultColor());
        }
        View send = comment.getView().findViewById(R.id.sendButton);
        comment.phoneInput.setText(NUMBER);
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With only a number entered, no toast appears, so nothing was sent.
        assertEquals(null, ShadowToast.getLatestToast());

        comment.scoreScroll.setCurrentScore(8);
        comment.groupSpinner.setSelection(2);
        comment.commentInput.setText("Calls at night");
        send.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.activity.getString(R.string.commentAdded), ShadowToast.getTextOfLatestToast());
        assertEquals("", comment.commentInput.getText().toString());
        // After a successful send the comment is cleared and the score reset to "5", while the
        // number stays for another comment.
        assertEquals("5", comment.scoreScroll.getCurrentScore());
        assertEquals(NUMBER, comment.phoneInput.getText().toString());

        String stored = service(NUMBER, null);
        // Spinner entry 2 is stored as the title "group 2", and the single score of 8 makes the
        // mark 8.
        assertTrue(stored, stored.contains("\"score\": \"8\"") && stored.contains("\"comment\": \"Calls at night\"")
                && stored.contains("\"title\": \"group 2\"") && stored.contains("\"mark\": 8"));
    }
}
