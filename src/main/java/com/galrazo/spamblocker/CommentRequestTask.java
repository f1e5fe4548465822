/*
 * HTTP task that fetches comments for the phone info fragment. Before the request, it clears the
 * list, the error text and the no-comment notice, shows the progress bar and disables the start
 * button. Afterwards, it hides the progress bar, enables the button again and hands the response
 * string to the fragment's loadComments.
 */
package com.galrazo.spamblocker;

import android.view.View;
import android.widget.Button;

class CommentRequestTask extends HttpRequestTask {
    final PhoneInfoFragment infoFragment;

    protected void showResult(String result) {
        // Show comments
        View fragmentView = infoFragment.getView();
        // If the fragment no longer has a view, for example because it was destroyed while the
        // request ran, the result is dropped and no views are touched.
        if (fragmentView == null)
            return;

        View progressBar = fragmentView.findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        Button startButton = (Button) infoFragment.getView().findViewById(R.id.startButton);
        if (startButton != null)
            startButton.setEnabled(true);

        infoFragment.loadComments(result);
    }

    public CommentRequestTask(PhoneInfoFragment infoFragment, String connectError, String timeoutError) {
        super(connectError, timeoutError);
        this.infoFragment = infoFragment;
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((String)result);
    }

    @Override
    protected void onPreExecute() {
        // Clearing the adapter empties the comment list, so old comments are not shown while the
        // new ones load.
        infoFragment.setListAdapter(null);
        View progressBar = infoFragment.getView().findViewById(R.id.progressBar);
        Button startButton = (Button) infoFragment.getView().findViewById(R.id.startButton);
        View noComment = infoFragment.getView().findViewById(R.id.noComment);
        infoFragment.showError("");
        noComment.setVisibility(View.GONE);

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        if (startButton != null)
            startButton.setEnabled(false);
    }
}
