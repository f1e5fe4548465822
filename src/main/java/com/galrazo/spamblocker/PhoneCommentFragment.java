/*
 * Shows a form for commenting on a phone number, with a number input, comment text, a score
 * scroller and a group spinner. The send button is wired to SendClickListener, and number edits go
 * to PhoneNumberSyncWatcher. showResult takes a JSON reply string, such as one from
 * HttpRequestTask, and reports the outcome in a toast.
 */
package com.galrazo.spamblocker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCommentFragment extends Fragment {

    PhoneNumberEdit phoneInput;
    EditText commentInput;
    ScoreScrollView scoreScroll;
    Spinner groupSpinner;

    public PhoneCommentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.phone_comment, container, false);
        phoneInput = (PhoneNumberEdit)view.findViewById(R.id.commentPhoneNumber);
        phoneInput.setFragmentManager(getFragmentManager());
        scoreScroll = (ScoreScrollView)view.findViewById(R.id.scoreScroll);
        commentInput = (EditText)view.findViewById(R.id.commentText);
        groupSpinner = (Spinner)view.findViewById(R.id.group);
        phoneInput.addTextChangedListener(new PhoneNumberSyncWatcher(this));

        Button sendButton = (Button)view.findViewById(R.id.sendButton);
        // The layout may lack a send button, in which case no listener is attached.
        if (sendButton != null) {
            sendButton.setOnClickListener(new SendClickListener(this));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    final void showResult(String response) {
        JSONObject json = null;
        // A null response shows nothing at all.
        if (response != null) {
            try {
                json = new JSONObject(response);
                // Error objects, such as those HttpRequestTask builds, have their message shown as
                // is.
                if (json.has("error")) {
                    Toast.makeText(getActivity(), json.getString("error"), Toast.LENGTH_SHORT).show();
                } else {
                    // getString throws JSONException when "result" is missing, and that exception
                    // leads to the parse-error toast.
                    String result = json.getString("result");
                    // Only the exact text "OK" counts as success. Success clears the comment and
                    // resets the score before confirming.
                    if (result != null && result.equals("OK")) {
                        commentInput.setText("");
                        scoreScroll.selectDefaultScore();
                        Toast.makeText(getActivity(), R.string.commentAdded, Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other result is shown prefixed with "error: ".
                        Toast.makeText(getActivity(), "error: " + result, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException ex) {
                // Text that is not JSON, such as an HTML page, is shown with the exception text in
                // a long toast.
                Toast.makeText(getActivity(), "Error parsing data:\n" + ex.toString(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
