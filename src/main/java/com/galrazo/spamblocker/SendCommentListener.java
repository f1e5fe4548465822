package com.galrazo.spamblocker;

import android.content.res.Resources;
import android.view.View;

import com.galrazo.smsutil.PhoneNumberUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class SendCommentListener implements View.OnClickListener {
    final PhoneInfoFragment commentFragment;

    SendCommentListener(PhoneInfoFragment phoneInfoFragment) {
        commentFragment = phoneInfoFragment;
    }

    @Override
    public void onClick(View v) {
        String url;
        try {
            Resources resources = commentFragment.getView().getContext().getResources();
            HttpRequestTask task = new CommentRequestTask(commentFragment, resources.getString(R.string.connectionError), resources.getString(R.string.serverTimeout));
            // No request is sent while the number field is empty.
            if (commentFragment.phoneNumberView != null && commentFragment.phoneNumberView.getText().toString().length() > 0) {
                // The number is URL-encoded, so "+49 30" becomes "%2B49+30".
                String phoneNumber = URLEncoder.encode(commentFragment.phoneNumberView.getText().toString(), "utf-8");
                String countryCode = PhoneNumberUtils.getCountryCode(commentFragment.getActivity());
                // The R.string.u format takes the number first, then the country code.
                url = String.format(commentFragment.getResources().getString(R.string.u), phoneNumber, countryCode);
                task.execute(url);
            }
        } catch (UnsupportedEncodingException e) {
        }
    }
}
