package com.galrazo.spamblocker;

import android.view.View;
import android.widget.Button;

/**
 * Fetches the comments for the fragment's number. It disables the start button while the request
 * runs and restores the views afterwards.
 */
class CommentRequestTask extends HttpRequestTask {
    final PhoneInfoFragment commentFragment;

    protected void showResult(String result) {
        // Show comments
        View fragmentView = commentFragment.getView();
        // The fragment may have lost its view by the time the request finishes. Nothing is updated
        // then.
        if (fragmentView == null)
            return;

        View progressBar = fragmentView.findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        Button okButton = (Button) commentFragment.getView().findViewById(R.id.startButton);
        if (okButton != null)
            okButton.setEnabled(true);

        commentFragment.loadComments(result);
    }

    public CommentRequestTask(PhoneInfoFragment infoFragment, String connectError, String timeoutError) {
        super(connectError, timeoutError);
        commentFragment = infoFragment;
    }

    @Override
    protected void onPostExecute(Object o) {
        showResult((String)o);
    }

    @Override
    protected void onPreExecute() {
        // Before the request, the old list and error are cleared and the no-comment notice is
        // hidden. The button stays disabled until showResult enables it again.
        commentFragment.setListAdapter(null);
        View progressBar = commentFragment.getView().findViewById(R.id.progressBar);
        Button okButton = (Button) commentFragment.getView().findViewById(R.id.startButton);
        View noComment = commentFragment.getView().findViewById(R.id.noComment);
        commentFragment.showError("");
        noComment.setVisibility(View.GONE);

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        if (okButton != null)
            okButton.setEnabled(false);
    }
}
