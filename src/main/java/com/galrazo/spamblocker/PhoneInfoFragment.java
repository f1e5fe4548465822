/*
 * Shows the comments stored for a phone number as a list, built from a JSON string handed to
 * loadComments. onViewCreated looks up the total-score view and the phone number field, then hands
 * this fragment to listener classes for text changes, the two buttons and list scrolling.
 * loadComments hides the total score, then shows the server's error text, shows the no-comment
 * view, or binds the valid comments to a SimpleAdapter and shows the overall mark. loadComments
 * uses scoreView and getView(), so it must run after onViewCreated.
 */
package com.galrazo.spamblocker;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneInfoFragment extends ListFragment {
    final String scoreKey = "score";
    final String dateKey = "date";
    final String titleKey = "title";
    final String commentKey = "comment";
    final String sourceKey = "source";
    private ScoreView scoreView;

    PhoneNumberEdit phoneNumberView;

    /**
     * Writes into the list's empty view, which ListFragment shows while the list has no adapter
     * items; if the layout has no such view, nothing is shown.
     */
    final void showError(String text) {
        TextView view = (TextView) getView().findViewById(android.R.id.empty);
        if (view != null)
            view.setText(text);
    }

    public void loadComments(String data) {
        // Hidden first so a mark from earlier data does not stay visible when the new data has an
        // error or no usable comments; null data leaves the fragment otherwise unchanged.
        scoreView.setVisibility(View.GONE);
        if (data!=null) {
            try {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                JSONObject json = new JSONObject(data);
                // An "error" field wins: the comments array is not read at all.
                if (json.has("error"))
                    showError(json.getString("error"));
                else {
                    JSONArray comments = json.getJSONArray("comments");
                    if (comments.length() > 0) {
                        // The mark is read only when the array has entries; if it is missing, the
                        // JSONException ends up in the toast below.
                        int mark = json.getInt("mark");

                        // serverFormat reads server strings in UTC, and localFormat writes them in the
                        // device zone, so 10:00 UTC shows as 12:00 at UTC+2.
                        SimpleDateFormat serverFormat = new SimpleDateFormat("dd.MM.yyy HH:mm:ss", Locale.US);
                        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        SimpleDateFormat localFormat = new SimpleDateFormat("dd.MM.yyy HH:mm:ss");
                        localFormat.setTimeZone(TimeZone.getDefault());
                        for (int i = 0; i < comments.length(); i++) {
                            JSONObject obj = comments.getJSONObject(i);
                            int score;
                            String date;
                            try {
                                // A bad score (such as "abc") or an unparsable date drops only
                                // this comment, but a missing title, comment or source below is
                                // outside this try and aborts the whole load.
                                score = Integer.parseInt(obj.getString(scoreKey));
                                // server dates are UTC, shown in the local time zone
                                date = localFormat.format(serverFormat.parse(obj.getString(dateKey)));
                            } catch (Exception exc) {
                                // skip invalid comment
                                continue;
                            }
                            HashMap<String, Object> comment = new HashMap<String, Object>();
                            // These literal keys must match the from array below; the title is
                            // stored but is not in from, so SimpleAdapter does not bind it itself.
                            comment.put("score", score);
                            comment.put("date", date);
                            comment.put(titleKey, obj.getString(titleKey));
                            comment.put(commentKey, obj.getString(commentKey));
                            comment.put(sourceKey, obj.getString(sourceKey));
                            list.add(comment);
                        }

                        // If every comment was skipped, this is handled like an empty array: the
                        // no-comment view appears and the mark stays hidden.
                        if (!list.isEmpty()) {
                            scoreView.setText(Integer.toString(mark));
                            scoreView.setVisibility(View.VISIBLE);
                            // from and to pair by index, so the map's "score" value goes to
                            // R.id.score, "date" to R.id.date, and so on.
                            String[] from = new String[]{"score", "date", "comment", "source"};
                            int[] to = new int[]{R.id.score, R.id.date, R.id.comment, R.id.source};
                            SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), list, R.layout.phone_info_item, from, to);
                            listAdapter.setViewBinder(new SourceViewBinder(this));
                            setListAdapter(listAdapter);
                        } else
                            getView().findViewById(R.id.noComment).setVisibility(View.VISIBLE);
                    }
                    else
                        getView().findViewById(R.id.noComment).setVisibility(View.VISIBLE);
                }
            }
            catch(JSONException e) {
                // Reached for malformed JSON or a missing comments, mark, title, comment or source
                // field; the exception text is shown in a long toast.
                Toast.makeText(getActivity(), "Error parsing data:\n" + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.phone_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scoreView = (ScoreView)view.findViewById(R.id.totalScore);
        // getView() already returns the view inflated in onCreateView here, so this is the same
        // layout as view.
        phoneNumberView = (PhoneNumberEdit)getView().findViewById(R.id.phoneNumber);
        phoneNumberView.setFragmentManager(getFragmentManager());
        phoneNumberView.addTextChangedListener(new CommentSyncWatcher(this));

        Button addButton = (Button)view.findViewById(R.id.addCommentButton);
        addButton.setOnClickListener(new CommentFocusListener(this));

        Button startButton = (Button)view.findViewById(R.id.startButton);
        startButton.setOnClickListener(new SendCommentListener(this));

        // getListView needs a list with android.R.id.list in the phone_info layout, or
        // ListFragment throws.
        getListView().setOnScrollListener(new EmptyScrollListener(this));
    }
}
