/*
 * Sends a comment through HttpRequestTask and keeps the fragment's controls in step with it.
 * onPreExecute shows the progress bar and disables the send button, so a second tap cannot start
 * another send. onPostExecute casts the result to String and passes it to onResult, which undoes
 * both changes and calls fragment.showResult.
 */
package com.galrazo.spamblocker;

import android.view.View;
import android.widget.Button;

class SendCommentTask extends HttpRequestTask {
    final PhoneCommentFragment fragment;

    public SendCommentTask(PhoneCommentFragment fragment, String connectionError, String serverTimeout) {
        super(connectionError, serverTimeout);
        this.fragment = fragment;
    }

    protected void onResult(String res) {
        // The fragment's view can be gone by the time the response arrives; the result is then
        // dropped.
        if (fragment.getView() != null) {
            View progress = fragment.getView().findViewById(R.id.progressBar);
            if (progress != null)
                progress.setVisibility(View.INVISIBLE);
            Button sendButton = (Button) fragment.getView().findViewById(R.id.sendButton);
            if (sendButton != null)
                sendButton.setEnabled(true);
            fragment.showResult(res);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // HttpRequestTask's result must be a String or null, or this cast throws.
        onResult((String)result);
    }

    @Override
    protected void onPreExecute() {
        View progress = fragment.getView().findViewById(R.id.progressBar);
        Button sendButton = (Button)fragment.getView().findViewById(R.id.sendButton);
        if (progress!=null)
            progress.setVisibility(View.VISIBLE);
        if (sendButton != null)
            sendButton.setEnabled(false);
    }
}
