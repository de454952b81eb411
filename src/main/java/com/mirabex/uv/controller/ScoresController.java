/*
 * Rotates through a channel profile's score categories, fetching each category's games and showing
 * them one at a time in a set of text switchers. A java.util.Timer ticks every second and runs a
 * state machine while holding the controller's monitor: load scores, wait for the asynchronous
 * result, show the category abbreviation, show each game for four seconds, hide the display, then
 * move to the next category and wrap to the first. Every view change is posted to the supplied
 * Handler, so it runs on that handler's thread rather than the timer thread. pause and stop cancel
 * the timer but keep the state, and resume starts a new timer that continues from that state.
 */
package com.mirabex.uv.controller;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.api.ChannelProfile;
import com.mirabex.uv.api.Scores;
import com.mirabex.uv.api.ScoresItem;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.facebook.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class ScoresController {
    /**
     * Zero delay makes the first tick run as soon as the timer is scheduled.
     */
    protected static final long TIMER_DELAY = 0;
    protected static final long TIMER_STEP = 1000;
    /**
     * With the 1000 ms step, a game stays up for four ticks: timeShown goes 1000, 2000, 3000,
     * 4000, and at 4000 the next game is shown.
     */
    protected static final long SCORE_CHANGE_INTERVAL = 4000;
    /**
     * Values for state. The field starts at 0, which matches no case, so ticks do nothing until
     * start sets LOADING_SCORES.
     */
    protected static final int LOADING_SCORES = 1;
    protected static final int SCORES_LOADED = 2;
    protected static final int SHOWING_SCORE = 3;
    protected static final int SHOWING_CATEGORY = 4;
    protected static final int WAITING_FOR_SCORES = 5;
    protected static final int HIDING_SCORE = 6;
    /**
     * A success resets errorsCount, so this limits consecutive failures. The check is "greater
     * than", so the sixth failure in a row stops the timer.
     */
    protected static final int MAX_ERRORS = 5;
    private final Handler handler;
    protected int currentCategoryIndex;
    protected ChannelProfile currentProfile;
    private ViewContainer viewContainer;
    private Context context;
    private Scores currentScores;
    private int state;
    private boolean logAdditionalStates = false;
    private Timer timer = null;
    /**
     * Read by the timer thread without the lock and written by pause, resume and the start thread,
     * so volatile makes each write visible to the next tick.
     */
    private volatile boolean paused = false;
    protected Object waitSemaphore = new Object();
    private int errorsCount = 0;
    private int currentScoreItemIndex = 0;
    /**
     * Milliseconds the current game has been shown, counted in TIMER_STEP increments.
     */
    private int timeShown = 0;

    /**
     * The handler should belong to the thread that owns the wrapped views, because every display
     * update is posted to it.
     */
    public ScoresController(Handler handler, View viewContainer, Context context) {
        this.handler = handler;
        this.viewContainer = new ViewContainer(viewContainer);
        this.context = context;
    }

    /**
     * Runs its work on a new thread so the caller does not wait for the monitor that a running
     * tick may hold. If the profile has no categories, the timer is not recreated, so the cleared
     * display stays empty.
     */
    public void start(final ChannelProfile profile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The old timer is cancelled before the views are cleared and the state is reset,
                // so an old tick cannot redraw over the new profile.
                stop();
                hideCategoryName();
                hideScore();
                paused = false;
                synchronized (ScoresController.this) {
                    currentProfile = profile;
                }

                if (currentProfile.getCategories().size() > 0) {
                    synchronized (ScoresController.this) {
                        currentCategoryIndex = 0;
                        errorsCount = 0;
                        state = LOADING_SCORES;
                        createTimer();
                    }
                }
            }
        }).start();
    }

    private void hideCategoryName() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewContainer.setText(R.id.category, "");
            }
        });
    }

    private void hideScore() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewContainer.setText(R.id.home_score, "");
                viewContainer.setText(R.id.home_team, "");
                viewContainer.setText(R.id.away_score, "");
                viewContainer.setText(R.id.away_team, "");
                viewContainer.setText(R.id.status, "");
            }
        });
    }

    /**
     * Each colour is set on the switcher's next view, which is the view that the following text
     * change brings in. Padding is reset to zero to undo the left indent that showEmptyScore adds.
     */
    private void showScore(final ScoresItem.Team homeTeam, final ScoresItem.Team awayTeam, final String status, final int statusColor) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.home_team)).getNextView();
                textView.setTextColor(homeTeam.getTextColor());
                viewContainer.setPadding(R.id.home_team, 0, 0, 0, 0);
                viewContainer.setText(R.id.home_team, homeTeam.getShortName());
                textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.home_score)).getNextView();
                textView.setTextColor(homeTeam.getScoreTextColor());
                viewContainer.setText(R.id.home_score, homeTeam.getScore());
                textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.away_team)).getNextView();
                textView.setTextColor(awayTeam.getTextColor());
                viewContainer.setPadding(R.id.away_team, 0, 0, 0, 0);
                viewContainer.setText(R.id.away_team, awayTeam.getShortName());
                textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.away_score)).getNextView();
                textView.setTextColor(awayTeam.getScoreTextColor());
                viewContainer.setText(R.id.away_score, awayTeam.getScore());
                textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.status)).getNextView();
                textView.setTextColor(statusColor);
                viewContainer.setText(R.id.status, status);
            }
        });
    }

    private void showEmptyScore() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Converts 27 dp to pixels; at a density of 2.0 this gives 54 px of left padding
                // for the placeholder text.
                final float scale = context.getResources().getDisplayMetrics().density;
                int paddingLeft = Math.round(27 * scale);
                TextView textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.home_team)).getNextView();
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                viewContainer.setText(R.id.home_team, context.getString(R.string.empty_score));
                viewContainer.setPadding(R.id.home_team, paddingLeft, 0, 0, 0);
                textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.home_score)).getNextView();
                textView.setTextColor(Color.parseColor("#000000"));
                viewContainer.setText(R.id.home_score, "");
                textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.away_team)).getNextView();
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                viewContainer.setPadding(R.id.away_team, paddingLeft, 0, 0, 0);
                viewContainer.setText(R.id.away_team, context.getString(R.string.empty_score));
                textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.away_score)).getNextView();
                textView.setTextColor(Color.parseColor("#000000"));
                viewContainer.setText(R.id.away_score, "");
                textView = (TextView) ((TextSwitcher) viewContainer.getView(R.id.status)).getNextView();
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                viewContainer.setText(R.id.status, "");

            }
        });
    }

    private void showCategoryName(final String name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewContainer.setText(R.id.category, name);
            }
        });
    }

    /**
     * currentScores is cleared before the request so that finishedRunnable can tell success
     * (non-null) from failure (still null).
     */
    private void loadingScores(String stationId, String category, final Runnable finishedRunnable) {
        synchronized (this) {
            currentScores = null;
            MirabexHttpUtils.getGames(stationId, category, new SingleAsyncCallback<Scores>(Scores.template) {
                @Override
                public void onError(String message, Throwable t) {
                    // Both callbacks take the controller's monitor before running
                    // finishedRunnable, so its state change cannot interleave with a tick.
                    synchronized (ScoresController.this) {
                        errorsCount++;
                        LogFactory.get().e(ScoresController.class, "ErrorsCount = " + errorsCount, t);
                        finishedRunnable.run();
                    }
                }

                @Override
                public void onResult(Scores result) {
                    synchronized (ScoresController.this) {
                        currentScores = result;
                        // A success ends a run of failures, so only consecutive errors count
                        // toward MAX_ERRORS.
                        errorsCount = 0;
                        finishedRunnable.run();
                    }
                }
            });
        }
    }

    /**
     * Only the timer is dropped; state and indexes are kept for resume or for a later start to
     * reset.
     */
    public void stop() {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    public void pause() {
        // The flag is set before the timer is cancelled, so a tick that is already running sees
        // paused and does nothing.
        paused = true;
        stop();
    }

    public void resume() {
        paused = false;
        createTimer();
    }

    private TimerTask createTimeTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The paused check runs outside the monitor, so a paused tick returns without
                // waiting for the lock.
                if (!paused) {
                    synchronized (ScoresController.this) {
                        switch (state) {
                            case LOADING_SCORES:
                                LogFactory.get().i(ScoresController.class, "###### LOADING SCORES");
                                // Moving to WAITING_FOR_SCORES before the request means later
                                // ticks idle until the callback sets SCORES_LOADED or
                                // LOADING_SCORES.
                                state = WAITING_FOR_SCORES;

                                loadingScores(currentProfile.getStationId(), currentProfile.getCategories().get(currentCategoryIndex),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs from the request callback, not on a tick, so
                                                // this decides the state that the next tick sees.
                                                if (currentScores != null) {
                                                    state = SCORES_LOADED;
                                                } else {
                                                    if (errorsCount > MAX_ERRORS) {
                                                        LogFactory.get().w(ScoresController.class,
                                                                "ErrorsCount(" + errorsCount + ") > MAX_ERRORS(" + MAX_ERRORS + "). "
                                                                        + "ScoresRefresh stopped");
                                                        // A later resume loads this category again.
                                                        state = LOADING_SCORES;
                                                        stop();
                                                    } else {
                                                        // Retries the same category on the next tick, one
                                                        // second later.
                                                        state = LOADING_SCORES;
                                                    }
                                                }
                                            }
                                        });
                                break;
                            case SCORES_LOADED:
                                LogFactory.get().i(ScoresController.class, "###### SCORES LOADED");
                                // The category abbreviation appears one tick before the first
                                // game.
                                showCategoryName(currentScores.getCategoryAbr());
                                state = SHOWING_CATEGORY;
                                break;
                            case SHOWING_CATEGORY:
                                LogFactory.get().i(ScoresController.class, "###### SHOWING CATEGORY");
                                // An empty list shows the placeholder instead. Four ticks later
                                // the index becomes 1, which is at least the size of 0, so the
                                // display is hidden and the next category loads.
                                if (currentScores.getScoresItems().size() > 0) {
                                    currentScoreItemIndex = 0;
                                    ScoresItem scoresItem = currentScores.getScoresItems().get(currentScoreItemIndex);
                                    showScore(scoresItem.getHomeTeam(), scoresItem.getAwayTeam(), scoresItem.getStatus(), scoresItem.getStatusTextColor());
                                    timeShown = 0;
                                    state = SHOWING_SCORE;
                                } else {
                                    currentScoreItemIndex = 0;
                                    showEmptyScore();
                                    timeShown = 0;
                                    state = SHOWING_SCORE;
                                }
                                break;
                            case SHOWING_SCORE:
                                if (logAdditionalStates) {
                                    LogFactory.get().i(ScoresController.class, "###### SHOWING SCORE");
                                }
                                // Example: after showing a game at index 0, ticks 1 to 3 only add
                                // time, and tick 4 reaches 4000 ms and advances to index 1.
                                timeShown += TIMER_STEP;
                                if (timeShown >= SCORE_CHANGE_INTERVAL) {
                                    currentScoreItemIndex++;
                                    // Past the last game, the scores are cleared now and the
                                    // category name is cleared on the next tick in HIDING_SCORE.
                                    if (currentScoreItemIndex >= currentScores.getScoresItems().size()) {
                                        hideScore();
                                        state = HIDING_SCORE;
                                    } else {
                                        ScoresItem scoresItem = currentScores.getScoresItems().get(currentScoreItemIndex);
                                        showScore(scoresItem.getHomeTeam(), scoresItem.getAwayTeam(), scoresItem.getStatus(), scoresItem.getStatusTextColor());
                                        timeShown = 0;
                                        state = SHOWING_SCORE;
                                    }
                                }
                                break;
                            case WAITING_FOR_SCORES:
                                if (logAdditionalStates) {
                                    LogFactory.get().i(ScoresController.class, "###### WAITING FOR SCORES");
                                }
                                break;
                            case HIDING_SCORE:
                                if (logAdditionalStates) {
                                    LogFactory.get().i(ScoresController.class, "###### HIDING SCORE");
                                }
                                hideCategoryName();
                                currentCategoryIndex++;
                                // Wraps around: with three categories, index 2 becomes 3 and is
                                // reset to 0.
                                if (currentCategoryIndex >= currentProfile.getCategories().size()) {
                                    currentCategoryIndex = 0;
                                }
                                state = LOADING_SCORES;
                                break;
                        }
                    }
                }
            }
        };
    }

    private void createTimer() {
        synchronized (this) {
            // A running timer is cancelled first, so a resume without a pause leaves one tick loop.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Fixed-rate scheduling keeps ticks on a one-second cadence, which the timeShown
            // counting in SHOWING_SCORE relies on.
            timer.scheduleAtFixedRate(createTimeTask(), TIMER_DELAY, TIMER_STEP);
        }
    }
}
