/*
 * Shows one stop of one line and its waiting times. The stop comes in through the arguments
 * bundle, and onCreateView draws its name, number and colours: night lines in blue, metro lines
 * with a per-line badge. onStart asks for waiting times unless the line is metro or suburban
 * train. updateWaitingTime either replays a short fake loading when the cached result is recent,
 * or starts ShowWaitingTime. That task fetches times off the main thread and turns errors into
 * rate-limited dialogs. On completion it fills the main time, lays out up to six other lines at
 * the stop in rows of three, and stamps the cache.
 */
package it.dcl.autobusaroundmi.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.exception.BadStatusCodeException;
import it.dcl.autobusaroundmi.exception.NetworkNotFoundException;
import it.dcl.autobusaroundmi.exception.StopWithNoWaitingTimeException;
import it.dcl.autobusaroundmi.exception.WaitingTimeException;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.model.TypeOfTransport;
import it.dcl.autobusaroundmi.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class DetailFermataFragment extends Fragment {
    private TextView waitingTime;
    private ProgressBar progressBar;
    private View separator3;
    private TextView otherLinesLabel;
    private TableLayout tableLayout;
    private TextView stopWithNoIndicatorLabel;
    private TextView waitingTimeLabel;
    /**
     * Set in onCreateView from the stop; onStart reads its transport type and relies on it having
     * been set.
     */
    private Linea line = null;
    /**
     * Time in milliseconds of the last completed fetch, paired with the main line's waiting time.
     * updateWaitingTime reads only the timestamp, to decide between a real request and a replay.
     */
    private Pair<Long, String> waitingTimeCache;

    /**
     * Stores the stop in the arguments bundle, which survives fragment re-creation; getFermata
     * reads it back on every use.
     */
    public static DetailFermataFragment newInstance(Fermata fermata) {
        DetailFermataFragment fermataFragment = new DetailFermataFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(Constants.FERMATA, fermata);
        fermataFragment.setArguments(bundle);

        return fermataFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is built and the widget
        // fields stay unset.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_dettaglio_fermata, container, false);
        // Show useful information inside view
        waitingTimeLabel = view.findViewById(R.id.tempoAttesaString);
        TextView stopTextView = view.findViewById(R.id.titoloFermata);
        TextView lineNumberTextView = view.findViewById(R.id.numeroLinea);
        TextView lineNameTextView = view.findViewById(R.id.nomeLinea);
        waitingTime = view.findViewById(R.id.tempoAttesa);
        separator3 = view.findViewById(R.id.separator3);
        separator3.setVisibility(View.GONE);
        otherLinesLabel = view.findViewById(R.id.altreLineeString);
        otherLinesLabel.setVisibility(View.GONE);
        tableLayout = view.findViewById(R.id.tableLayout);
        stopWithNoIndicatorLabel = view.findViewById(R.id.fermataSenzaIndicatore);
        progressBar = view.findViewById(R.id.aggiornando);

        Fermata fermata = getFermata();
        line = fermata.getLine();
        stopTextView.setText(fermata.getName());
        lineNumberTextView.setText(fermata.getLine().getNumber());
        lineNameTextView.setText(fermata.getLine().getName());

        // Night lines get the blue circle and a blue separator. Failing that, metro lines get a
        // transparent separator and a badge drawable instead of text. Any other line keeps the
        // layout defaults.
        if (line.getNightNumber()) {
            lineNumberTextView.setBackground(AutobusAroundMIApp.getInstance().getResources().
                    getDrawable(R.drawable.circle_blu));
            lineNumberTextView.setTextColor(AutobusAroundMIApp.getInstance().getResources().
                    getColor(R.color.night_blue));
            View v = view.findViewById(R.id.separator);
            v.setBackgroundColor(getResources().getColor(R.color.night_blue));
        } else if (line.getTypeOfTransport().equals(TypeOfTransport.METRO)) {
            View v = view.findViewById(R.id.separator);
            v.setBackgroundColor(getResources().getColor(R.color.transparent));
            // The text is cleared because the badge shows the line. A metro number outside M1 to
            // M5 is left with neither text nor badge.
            lineNumberTextView.setText("");

            switch (line.getNumber()) {
                case "M1":
                    lineNumberTextView.setBackground(AutobusAroundMIApp.getInstance().getResources()
                            .getDrawable(R.drawable.m1));
                    break;
                case "M2":
                    lineNumberTextView.setBackground(AutobusAroundMIApp.getInstance().getResources()
                            .getDrawable(R.drawable.m2));
                    break;
                case "M3":
                    lineNumberTextView.setBackground(AutobusAroundMIApp.getInstance().getResources()
                            .getDrawable(R.drawable.m3));
                    break;
                case "M4":
                    lineNumberTextView.setBackground(AutobusAroundMIApp.getInstance().getResources()
                            .getDrawable(R.drawable.m4));
                    break;
                case "M5":
                    lineNumberTextView.setBackground(AutobusAroundMIApp.getInstance().getResources()
                            .getDrawable(R.drawable.m5));
                    break;
            }
        }
        // Long numbers get 15-size text. This applies when the shown text contains NM or the
        // number has more than three characters. For metro lines the text was just cleared, so
        // only the length test can apply, and "M1" keeps the default size.
        if (lineNumberTextView.getText().toString().contains("NM") ||
                line.getNumber().length() > 3) {
            lineNumberTextView.setTextSize(15);
        }
        // Nothing loads while the view is built. The bar is shown later, either by the fetch task
        // or by the cached replay.
        progressBar.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment refreshes or replays the times. Metro
        // and suburban-train lines get no request, and every waiting-time widget is hidden for
        // them.
        if(!line.getTypeOfTransport().equals(TypeOfTransport.METRO) &&
                !line.getTypeOfTransport().equals(TypeOfTransport.SUBURB_TRAIN)) {
            updateWaitingTime();
        } else {
            waitingTimeLabel.setVisibility(View.GONE);
            waitingTime.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            otherLinesLabel.setVisibility(View.GONE);
            separator3.setVisibility(View.GONE);
        }
    }

    /**
     * With a cache stamped at t, a call at any time up to t + MAX_WAITING_TIME makes no request.
     * Instead the bar shows for FAKE_LOADING_TIME and the old text comes back. With no cache yet,
     * or a stale one, a new ShowWaitingTime task gets the stop and its line, in that order.
     */
    public void updateWaitingTime() {
        if (waitingTimeCache != null) {
            long oldTimestamp = waitingTimeCache.first;
            long newTimestamp = System.currentTimeMillis();

            if (newTimestamp - oldTimestamp <= Constants.MAX_WAITING_TIME) {
                progressBar.setVisibility(View.VISIBLE);
                waitingTime.setVisibility(View.GONE);
                // The latest request was done less than a second ago
                Handler handler = new Handler(Looper.getMainLooper());
                // The handler is bound to the main looper, so the restore runs on the UI thread
                // after the delay. The text is not touched, so the previous time reappears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        waitingTime.setVisibility(View.VISIBLE);
                    }
                }, Constants.FAKE_LOADING_TIME);
            } else {
                // Look for the line at given stop
                new DetailFermataFragment.ShowWaitingTime().execute(getFermata(), getFermata().getLine());
            }
        } else {
            // Look for the line at given stop
            new DetailFermataFragment.ShowWaitingTime().execute(getFermata(), getFermata().getLine());
        }
    }

    /**
     * Reads the stop stored by newInstance; a fragment built any other way has no arguments to
     * read.
     */
    private Fermata getFermata() {
        Bundle bundle = getArguments();
        return (Fermata) bundle.get(Constants.FERMATA);
    }

    /**
     * Params are the stop, then its line. doInBackground runs off the UI thread, while
     * onPreExecute and onPostExecute run on it and change the fragment's views directly.
     */
    private class ShowWaitingTime extends AsyncTask <Object, Void, Map<String, String>> {
        /**
         * Set from the params in doInBackground; onPostExecute reads the stop through getFermata
         * instead.
         */
        private Fermata fermata;

        ShowWaitingTime() { }

        @Override
        protected void onPreExecute() {
            // Clears the earlier result and the other-lines table before the request, so old rows
            // never mix with new ones.
            progressBar.setVisibility(View.VISIBLE);
            waitingTime.setVisibility(View.GONE);
            separator3.setVisibility(View.GONE);
            otherLinesLabel.setVisibility(View.GONE);
            tableLayout.removeAllViews();
        }

        @Override
        protected Map<String, String> doInBackground(Object... params) {
            fermata = (Fermata) params[0];
            Linea line = (Linea) params[1];
            // Starts empty, so every failure path returns an empty map rather than null.
            // onPostExecute then finds no entry for the line and shows no time.
            Map<String, String> waitingTimes = new HashMap<>();

            try {
                // Getting waiting times of given line
                waitingTimes =  AutobusAroundMIApp.getInstance().
                        getHttpClient().getWaitingTime(fermata, line.getNumber());
            } catch(WaitingTimeException e) {
                // Dialogs go through runOnUiThread, and only while the fragment is attached. The
                // last-alert timestamp lives on the application instance, so repeated failures
                // show at most one dialog per ERROR_VALIDITY_TIME. For example, two failures a
                // millisecond apart show one dialog.
                if (isAdded()) {
                    getThis().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long currentAlert = System.currentTimeMillis();
                            long lastAlert = AutobusAroundMIApp.getInstance().getLastWaitingTimeErrorTimestamp();
                            if (currentAlert - lastAlert > Constants.ERROR_VALIDITY_TIME) {
                                getAlertBusWaitingTimeException();
                                AutobusAroundMIApp.getInstance().setLastWaitingTimeErrorTimestamp(currentAlert);
                            }
                        }
                    });
                }
            } catch(StopWithNoWaitingTimeException e) {
                // The marker under this line's number makes onPostExecute show the no-indicator
                // label instead of a time.
                waitingTimes.put(line.getNumber(), "INDICATORE_ASSENTE");
            } catch (JSONException | BadStatusCodeException e) {
                // These errors leave the map empty, so the screen shows no time and no other
                // lines.
                e.printStackTrace();
            } catch (NetworkNotFoundException e) {
                // Uses the same rate limit as above, but with its own network timestamp, so one
                // kind of error does not silence the other.
                if (isAdded()) {
                    getThis().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long currentAlert = System.currentTimeMillis();
                            long lastAlert = AutobusAroundMIApp.getInstance().getLastNetworkErrorTimestamp();
                            if (currentAlert - lastAlert > Constants.ERROR_VALIDITY_TIME) {
                                getAlertNetworkNotFoundException();
                                AutobusAroundMIApp.getInstance().setLastNetworkErrorTimestamp(currentAlert);
                            }
                        }
                    });
                }
            }

            return waitingTimes;
        }

        @Override
        protected void onPostExecute(Map<String, String> waitingTimes) {
            // All view work is skipped if the fragment was detached during the request. Any result
            // reaching the else branch, even an empty one, stamps the cache. A following start
            // within MAX_WAITING_TIME then replays instead of retrying.
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                // The map is keyed by line number. This line's entry gives the headline time, and
                // every other key is another line at the same stop.
                if(waitingTimes.get(getFermata().getLine().getNumber()) != null &&
                        waitingTimes.get(getFermata().getLine().getNumber()).equals("INDICATORE_ASSENTE")) {
                    stopWithNoIndicatorLabel.setVisibility(View.VISIBLE);
                } else {
                    waitingTime.setVisibility(View.VISIBLE);
                    stopWithNoIndicatorLabel.setVisibility(View.GONE);
                    waitingTime.setText(waitingTimes.get(getFermata().getLine().getNumber()));

                    // Clear the view before adding TableRows
                    tableLayout.removeAllViews();

                    TableRow tableRow = new TableRow(AutobusAroundMIApp.getInstance().getApplicationContext());
                    tableRow.setPadding(5, 0, 0, 5);

                    // For counting TextViews for customizing the layout
                    int c = 1;
                    // size counts this line's own entry too. For example, five entries that
                    // include this line leave four other lines, numbered 1 to 4 by c.
                    int size = waitingTimes.entrySet().size();
                    for (Map.Entry<String, String> m : waitingTimes.entrySet()) {
                        // Show others lines in the same stop
                        String otherLine = m.getKey();
                        if(!otherLine.equals(getFermata().getLine().getNumber())) {
                            separator3.setVisibility(View.VISIBLE);
                            otherLinesLabel.setVisibility(View.VISIBLE);
                            TextView lineNumberTextView = createTextViewForOtherLineNumber();
                            lineNumberTextView.setText(otherLine);
                            TextView lineWaitingTimeTextView = createTextViewForOtherLineWaitingTime();
                            String waitingTimeText = m.getValue();
                            // Times longer than six characters are cut to six plus a dot; for
                            // example, "abcdefgh" becomes "abcdef.".
                            if (waitingTimeText != null && waitingTimeText.length() > 6)
                                waitingTimeText = waitingTimeText.substring(0, 6) + ".";
                            lineWaitingTimeTextView.setText(waitingTimeText);

                            // Long or NM numbers get narrower padding on their time label, 2,5,2,5
                            // instead of 5,5,10,5, to save width.
                            if (lineNumberTextView.getText().toString().contains("NM") ||
                                    otherLine.length() > 3)
                                lineWaitingTimeTextView.setPadding(2, 5, 2, 5);

                            // Show night buses blue
                            if (lineNumberTextView.getText().toString().startsWith("N"))
                                lineNumberTextView.setBackgroundDrawable(AutobusAroundMIApp.getInstance().
                                        getResources().getDrawable(R.drawable.circle_blu_thin));

                            // Only the first six other lines are placed, which makes two rows of
                            // three. Later ones still advance c but are not shown.
                            if (c <= 6) {
                                tableRow.addView(lineNumberTextView);
                                tableRow.addView(lineWaitingTimeTextView);

                                // A row is added after every third line, or at c equal to size -
                                // 1. A fresh row starts only if more lines may follow. With size
                                // 5, row one is added at c = 3 and replaced. At c = 4 the second
                                // row is added, and no new row is made. The getParent check keeps
                                // a row from being added twice.
                                if (c % 3 == 0 || c == size - 1) {
                                    if (tableRow.getParent() == null)
                                        tableLayout.addView(tableRow);
                                    if (c < size - 1) {
                                        tableRow = new TableRow(AutobusAroundMIApp.getInstance().getApplicationContext());
                                        tableRow.setPadding(5, 0, 0, 5);
                                    }
                                }
                            }
                            // c advances only for other lines, because this line's own entry skips
                            // the whole block.
                            c++;
                        }
                    }
                    // Setting the cache
                    waitingTimeCache = new Pair<>(System.currentTimeMillis(),
                            waitingTimes.get(getFermata().getLine().getNumber()));
                }
            }
        }

        /**
         * Builds a square badge 35 dp on each side. The size is turned into pixels by density,
         * plus 0.5 to round. For example, density 2.0 gives 70.5, which truncates to 70 px.
         */
        private TextView createTextViewForOtherLineNumber() {
            TextView lineNumberTextView = new TextView(AutobusAroundMIApp.getInstance().
                    getApplicationContext());
            lineNumberTextView.setBackground(AutobusAroundMIApp.getInstance().getResources().
                    getDrawable(R.drawable.circle_thin));
            TextViewCompat.setTextAppearance(lineNumberTextView, R.style.normalText);
            lineNumberTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
            lineNumberTextView.setWidth((int)(35 * AutobusAroundMIApp.getInstance().
                    getResources().getDisplayMetrics().density + 0.5f));
            lineNumberTextView.setHeight((int)(35 * AutobusAroundMIApp.getInstance().
                    getResources().getDisplayMetrics().density + 0.5f));
            return lineNumberTextView;
        }

        /**
         * Time label placed beside each badge. It uses 14 sp text, and its right padding of 10 px
         * keeps it apart from the next badge in the row.
         */
        private TextView createTextViewForOtherLineWaitingTime() {
            TextView lineWaitingTimeTextView = new TextView(AutobusAroundMIApp.getInstance().
                    getApplicationContext());
            lineWaitingTimeTextView.setPadding(5, 5, 10, 5);
            lineWaitingTimeTextView.setTextSize(14);
            lineWaitingTimeTextView.setTextColor(getResources().getColor(R.color.black));
            return lineWaitingTimeTextView;
        }
    }

    /**
     * Shows a message with a single OK button that only dismisses. The task calls it on the UI
     * thread after its rate-limit check.
     */
    public void getAlertBusWaitingTimeException() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.error_waiting_time)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Same dialog as above, with the network error message, reached through the network rate
     * limit.
     */
    public void getAlertNetworkNotFoundException() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.error_waiting_time_network)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Lets the anonymous Runnables inside the inner task reach the fragment instance without a
     * qualified this.
     */
    public  DetailFermataFragment getThis() {
        return this;
    }
}
