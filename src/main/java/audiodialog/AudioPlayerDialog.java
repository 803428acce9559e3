/*
 * Plays the audio at a Uri inside a dialog, with one button that switches between play and stop.
 * The dialog keeps the current AudioStatus in status, and a click calls its advance(). advance()
 * runs onLeave() to free that state's player and timer, then replaces status with the next state,
 * whose constructor calls onEnter() to set the icon and start any work. Playing returns to idle on
 * a click or when the audio ends, and dismissing the dialog calls onLeave() on the current state
 * so its player is released.
 */
package audiodialog;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.R;
import app.base.BaseDialogFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

public final class AudioPlayerDialog extends BaseDialogFragment {

    private final Uri audioUri;

    private AudioStatus status;

    public AudioPlayerDialog(Uri audioUri) {
        super();
        this.audioUri = audioUri;
        setLayoutResource(R.layout.dialog_audio_play);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view must exist before any state is built, because each onEnter looks up its widgets
        // through getView().
        status = new IdleStatus();
        status.onEnter();

        ((ImageButton) getView().findViewById(R.id.button_record)).setOnClickListener(this::onPlayClick);
        ((Button) getView().findViewById(R.id.button_audio_close)).setOnClickListener(this::onCloseClick);
    }


    private void onPlayClick(View view) {
        status.advance();
    }


    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Releases the player if the dialog is closed during playback; for IdleStatus onLeave does
     * nothing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        status.onLeave();
    }


    // A state of the player; it sets up its UI when created, and advance() leaves it for the next state.
    public abstract class AudioStatus {

        public AudioStatus() {
            onEnter();
        }

        public abstract void onEnter();

        public void onLeave() {

        }

        /**
         * Subclasses call this first and only then assign the next state, so the old state's
         * resources are freed before the new state's onEnter starts.
         */
        public void advance() {
            onLeave();
        }
    }

    public final class IdleStatus extends AudioStatus {
        @Override
        public void onEnter() {
            ((ImageButton) getView().findViewById(R.id.button_record)).setImageResource(R.drawable.ic_play);
        }

        @Override
        public void advance() {
            super.advance();
            status = new PlayingStatus();
        }
    }

    public final class PlayingStatus extends AudioStatus {

        /**
         * onEnter assigns this field from the superclass constructor, before this class's field
         * initializers run. This field and timer have no initializer, so the values onEnter stores
         * survive construction. elapsedSeconds is reset to 1 afterwards, still before the first
         * tick can read it.
         */
        private MediaPlayer mediaPlayer;

        private int elapsedSeconds = 1;

        private Disposable timer;

        @Override
        public void onLeave() {
            super.onLeave();
            mediaPlayer.release();
            if (timer != null) {
                timer.dispose();
            }
        }

        @Override
        public void onEnter() {

            ((TextView) getView().findViewById(R.id.txt_audio_time)).setText("00:00");

            // Emits once per second to update the elapsed time.
            Observable<Integer> intervalInSeconds =
                Observable.just(0).delay(1L, TimeUnit.SECONDS).repeat().observeOn(AndroidSchedulers.mainThread());

            ((ImageButton) getView().findViewById(R.id.button_record)).setImageResource(R.drawable.ic_stop);

            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioUri.toString());
                // Preparation runs in the background, and the timer and playback begin only in the
                // prepared listener, so the clock counts audio time and not loading time.
                mediaPlayer.prepareAsync();


                mediaPlayer.setOnPreparedListener(player -> {

                    timer = intervalInSeconds.subscribe(integer -> {

                        // The count starts at 1 because the first tick comes a second after
                        // subscribing; at elapsedSeconds 75 the text reads 01:15.
                        int minutes = elapsedSeconds / 60;
                        int seconds = elapsedSeconds % 60;
                        ((TextView) getView().findViewById(R.id.txt_audio_time))
                            .setText(String.format("%02d:%02d", minutes, seconds));

                        elapsedSeconds += 1;
                    });

                    mediaPlayer.start();
                });

                mediaPlayer.setOnCompletionListener(player -> advance());

            } catch (IOException e) {
                Log.e("AudioRecordDialog", "prepare() failed");
            }

        }

        @Override
        public void advance() {
            super.advance();
            status = new IdleStatus();
        }

    }
}
