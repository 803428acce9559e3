/*
 * Records microphone audio into a new file, plays it back, and passes the file to a
 * caller-supplied function when confirm is pressed. The dialog keeps the current RecorderStatus in
 * status, and the record button calls its advance(). advance() runs onLeave() to free that state's
 * recorder, player or timer, then replaces status with the next state, whose constructor runs
 * onEnter(). States go from idle to recording, then to ready, or back to idle if no file survives.
 * Ready and playback then alternate, and playback also returns to ready when the audio ends.
 * recordedFile is shared across these states: recording sets it, playback reads it and confirm
 * delivers it.
 */
package audiodialog;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.R;
import app.base.BaseDialogFragment;
import app.util.FileUtils;

import kotlin.Unit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import kr.pelvara.common.utils.ContextKt;

import kotlin.jvm.functions.Function1;

public final class AudioRecordDialog extends BaseDialogFragment {

    private final Function1<File, Unit> onRecordListener;

    private File recordedFile;

    private RecorderStatus status;

    /**
     * The listener accepts File or a supertype, so calling it with a File fits its bound; the cast
     * only narrows the declared type for storage.
     */
    @SuppressWarnings("unchecked")
    public AudioRecordDialog(Function1<? super File, Unit> onRecordListener) {
        super();
        this.onRecordListener = (Function1<File, Unit>) onRecordListener;
        setLayoutResource(R.layout.dialog_audio_record);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        status = new RecorderIdleStatus();
        status.onEnter();

        ((ImageButton) getView().findViewById(R.id.button_record)).setOnClickListener(this::onRecordClick);
        ((Button) getView().findViewById(R.id.button_audio_close)).setOnClickListener(this::onCloseClick);
        ((Button) getView().findViewById(R.id.button_audio_confirm)).setOnClickListener(this::onConfirmClick);
    }

    private void onRecordClick(View view) {
        status.advance();
    }


    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * The callback is skipped when no file was made or it has since been deleted. The dialog
     * closes either way, and onDismiss then runs the current state's onLeave.
     */
    private void onConfirmClick(View view) {

        File file = recordedFile;
        if (file != null && file.exists()) {
            onRecordListener.invoke(file);
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        status.onLeave();
    }


    // A state of the recorder; it sets up its UI when created, and advance() leaves it for the next state.
    public abstract class RecorderStatus {

        public RecorderStatus() {
            onEnter();
        }

        public abstract void onEnter();

        public void onLeave() {

        }

        public void advance() {
            onLeave();
        }
    }


    /**
     * Confirm is turned off in the idle and recording states and on in the ready and playback
     * states, so it can only be pressed once a recording has left a file behind.
     */
    private void setConfirmEnabled(boolean value) {
        ((Button) getView().findViewById(R.id.button_audio_confirm)).setEnabled(value);

    }



    public final class RecorderIdleStatus extends RecorderStatus {
        @Override
        public void onEnter() {
            ((TextView) getView().findViewById(R.id.txt_audio_time)).setText(getString(R.string.hint_record_audio));
            setConfirmEnabled(false);
            ((ImageButton) getView().findViewById(R.id.button_record)).setImageResource(R.drawable.ic_microphone);
        }

        @Override
        public void advance() {
            super.advance();
            status = new RecordingStatus();
        }
    }

    public final class RecordingStatus extends RecorderStatus {

        /**
         * onEnter runs from the superclass constructor, before this initializer. mediaRecorder and
         * timer have no initializer, so the values onEnter stores survive. The count is set to 1
         * afterwards, before the first tick reads it.
         */
        private int elapsedSeconds = 1;

        private MediaRecorder mediaRecorder;

        private Disposable timer;

        @Override
        public void onLeave() {
            super.onLeave();
            if (timer != null) {
                timer.dispose();
            }
            // MediaRecorder.stop() throws a RuntimeException when no audio was captured or the
            // recorder never started, as on the failure path in onEnter. The catch keeps leaving
            // the state from crashing the dialog and drops the file, which holds no recording.
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                recordedFile.delete();
            }
            mediaRecorder.release();
        }

        @Override
        public void onEnter() {

            ((TextView) getView().findViewById(R.id.txt_audio_time)).setText("00:00");
            setConfirmEnabled(false);
            ((ImageButton) getView().findViewById(R.id.button_record)).setImageResource(R.drawable.ic_stop);

            // A new file is created on every entry, so recording again replaces the file that
            // confirm would deliver.
            recordedFile = FileUtils.createFile();
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs its audio source before the output format, and the format before
            // the encoder and prepare(). The result is AAC at 128000 bits per second and 44100 Hz.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mediaRecorder.setOutputFile(recordedFile.getPath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (Exception e) {
                Log.e("AudioRecordDialog", "prepare() failed");
                ContextKt.showToast(getContext(), R.string.cannot_start_record, Toast.LENGTH_SHORT);

                // No timer exists yet, so onLeave skips disposal, stop() fails and deletes the
                // file, and the recorder is released. status still holds this state, so the next
                // click's advance finds no file and returns to idle.
                onLeave();
                return;
            }


            // Emits once per second to update the elapsed time.
            Observable<Integer> intervalInSeconds =
                Observable.just(0).delay(1L, TimeUnit.SECONDS).repeat().observeOn(AndroidSchedulers.mainThread());

            // The timer starts only once the recorder is running, so the clock measures captured
            // time; at elapsedSeconds 125 the text reads 02:05.
            timer = intervalInSeconds.subscribe(integer -> {


                int minutes = elapsedSeconds / 60;
                int seconds = elapsedSeconds % 60;
                ((TextView) getView().findViewById(R.id.txt_audio_time))
                    .setText(String.format("%02d:%02d", minutes, seconds));

                elapsedSeconds += 1;
            });
        }

        @Override
        public void advance() {
            // onLeave must run before the check below, because it finalizes the file, or deletes
            // it when stop() fails.
            super.advance();
            // Without a recording the dialog starts over.
            status = recordedFile.exists() ? new ReadyStatus() : new RecorderIdleStatus();
        }

    }


    public final class ReadyStatus extends RecorderStatus {



        @Override
        public void onEnter() {
            ((ImageButton) getView().findViewById(R.id.button_record)).setImageResource(R.drawable.ic_play);

            setConfirmEnabled(true);
        }

        @Override
        public void advance() {
            super.advance();
            status = new PlaybackStatus();
        }
    }

    public final class PlaybackStatus extends RecorderStatus {

        private int elapsedSeconds = 1;

        private Disposable timer;
        private MediaPlayer mediaPlayer;

        @Override
        public void onLeave() {
            super.onLeave();
            mediaPlayer.release();
            if (timer != null) {
                timer.dispose();
            }
        }

        /**
         * The timer starts here, before the player is prepared. Each entry builds a new player
         * over the same recordedFile, so every playback starts from the beginning.
         */
        @Override
        public void onEnter() {

            ((TextView) getView().findViewById(R.id.txt_audio_time)).setText("00:00");
            setConfirmEnabled(true);


            // Emits once per second to update the elapsed time.
            Observable<Integer> intervalInSeconds =
                Observable.just(0).delay(1L, TimeUnit.SECONDS).repeat().observeOn(AndroidSchedulers.mainThread());

            timer = intervalInSeconds.subscribe(integer -> {
                int minutes = elapsedSeconds / 60;
                int seconds = elapsedSeconds % 60;
                ((TextView) getView().findViewById(R.id.txt_audio_time))
                    .setText(String.format("%02d:%02d", minutes, seconds));

                elapsedSeconds += 1;
            });


            ((ImageButton) getView().findViewById(R.id.button_record)).setImageResource(R.drawable.ic_stop);

            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(recordedFile.getPath());
                // If setDataSource or prepare() throws IOException, the listeners are never set
                // and the timer keeps counting until the next click or dismissal calls onLeave.
                mediaPlayer.prepare();

                mediaPlayer.setOnPreparedListener(mp -> mediaPlayer.start());

                // When the audio ends, playback gives way to ready, just as a click on stop would.
                mediaPlayer.setOnCompletionListener(mp -> advance());
            } catch (IOException e) {
                Log.e("AudioRecordDialog", "prepare() failed");
            }

        }

        @Override
        public void advance() {
            super.advance();
            status = new ReadyStatus();
        }

    }






}
