/*
 * Handles a tap that sends a new comment. It reads the phone number, comment text, score and
 * selected group from the fragment, builds the request URL from the R.string.u pattern with the
 * URL-encoded number and the country code, and starts a SendCommentTask.
 */
package com.galrazo.spamblocker;

import android.content.res.Resources;
import android.view.View;

import com.galrazo.smsutil.PhoneNumberUtils;

import java.net.URLEncoder;

class SendClickListener implements View.OnClickListener {
    final PhoneCommentFragment fragment;

    SendClickListener(PhoneCommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        try {
            // Nothing is sent while either the phone number or the comment text is empty.
            if (fragment.phoneInput != null && fragment.phoneInput.getText().toString().length()>0 &&
                    fragment.commentInput.getText().toString().length()>0) {
                // The number is encoded because it goes into the URL; "+49 123" becomes
                // "%2B49+123".
                String phoneNumber = URLEncoder.encode(fragment.phoneInput.getText().toString(), "utf-8");
                String text = fragment.commentInput.getText().toString();
                String score = fragment.scoreScroll.getCurrentScore();

                String group = String.valueOf(fragment.groupSpinner.getSelectedItemId());
                String countryCode = PhoneNumberUtils.getCountryCode(fragment.getActivity());
                Resources resources = fragment.getView().getContext().getResources();
                // After the URL, the arguments are name/value pairs: text, a fixed name of "From
                // Phone", score and group. The two error strings are given to the task for
                // HttpRequestTask to use.
                new SendCommentTask(fragment,
                        resources.getString(R.string.connectionError),
                        resources.getString(R.string.serverTimeout)).execute(
                        String.format(fragment.getResources().getString(R.string.u), phoneNumber, countryCode),
                        "text",
                        text,
                        "name",
                        "From Phone",
                        "score",
                        score,
                        "group",
                        group
                );
            }
        } catch (Exception e) {
            // errors while sending are ignored
        }
    }
}
