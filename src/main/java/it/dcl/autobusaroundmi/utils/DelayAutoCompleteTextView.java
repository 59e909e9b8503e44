package it.dcl.autobusaroundmi.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

// To ask for more words in the search box before performing the search.

public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 850;

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private ProgressBar mLoadingIndicator;

    /**
     * The handler runs on the thread that builds the view, so the delayed filtering happens there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 is never set, so the filter always receives key code 0.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };


    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the indicator to show at the right on the search view to notify the user that we are doing work
     * (for example hitting the network).  This needs to be called in order for the indicator to do
     * anything.
     *
     * @param view
     */
    public void setLoadingIndicator(ProgressBar view) {
        mLoadingIndicator = view;
    }

    /**
     * Set the number of milliseconds to delay before sending a request to the AutoCompleteAdapter
     * for filtered values.  By default this is set to DEFAULT_AUTOCOMPLETE_DELAY.  Calling this is
     * optional.
     *
     * @param autoCompleteDelay
     */
    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {

        // Show the loading indicator while waiting for the filtering
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }

        //If the user types fast > Removes all the messages
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);

        //The user doesn't hit a key for mAutoCompleteDelay millisecons it executes the super.performFiltering
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }

        super.onFilterComplete(count);
    }

}
