/*
 * Click handler that requests comments for the number in the fragment's phone number field. It
 * URL-encodes the number and adds the device's country code from PhoneNumberUtils. It then formats
 * both into the request URL taken from resources and runs a CommentRequestTask on that URL.
 */
package com.galrazo.spamblocker;

import android.content.res.Resources;
import android.view.View;

import com.galrazo.smsutil.PhoneNumberUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class SendCommentListener implements View.OnClickListener {
    final PhoneInfoFragment infoFragment;

    SendCommentListener(PhoneInfoFragment phoneInfoFragment) {
        infoFragment = phoneInfoFragment;
    }

    @Override
    public void onClick(View v) {
        String url;
        try {
            Resources resources = infoFragment.getView().getContext().getResources();
            HttpRequestTask task = new CommentRequestTask(infoFragment, resources.getString(R.string.connectionError), resources.getString(R.string.serverTimeout));
            // Nothing is sent when the field is missing or empty, and the task is then never run.
            if (infoFragment.phoneNumberView != null && infoFragment.phoneNumberView.getText().toString().length() > 0) {
                // Encoding keeps characters such as a plus sign or a space from breaking the
                // query: +1 555 becomes %2B1+555.
                String phoneNumber = URLEncoder.encode(infoFragment.phoneNumberView.getText().toString(), "utf-8");
                String countryCode = PhoneNumberUtils.getCountryCode(infoFragment.getActivity());
                url = String.format(infoFragment.getResources().getString(R.string.u), phoneNumber, countryCode);
                task.execute(url);
            }
        } catch (UnsupportedEncodingException e) {
        }
    }
}
