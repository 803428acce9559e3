package app.input;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ui.BaseFragment;

import app.R;

import kotlin.Unit;

import storage.TextStore;

import kotlin.jvm.functions.Function0;

import kotlin.text.StringsKt;

/** fragment containing a text input field */
public final class InputFragment extends BaseFragment
{
    {
        // Set at construction, before onViewCreated looks up views in this layout.
        setContentLayout(R.layout.fragment_input);
    }

    private static final void onSubmitClicked(InputFragment self, View clicked) {
      String name = ((EditText) self.getRootView().findViewById(R.id.editText)).getText().toString();

      // When the text is blank, the click is ignored: nothing is saved, the fragment
      // stays open and the callback is not run.
      if (StringsKt.isBlank(name)) return;

      TextStore.store.save(name);
      self.close();

      // Runs only after saving and closing; a null callback is skipped.
      if (self.submitCallback != null) self.submitCallback.invoke();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated( view, savedInstanceState );

        ((Button) getRootView().findViewById( R.id.submitButton ))
                .setOnClickListener( clicked -> onSubmitClicked(this, clicked) );
    }

    /** callback invoked after submit is clicked */
    private Function0<Unit> submitCallback;

    /** @return callback invoked after submit is clicked */
    public final Function0<Unit> getSubmitCallback()
    {
        return submitCallback;
    }

    /** @param value callback invoked after submit is clicked */
    public final void setSubmitCallback( Function0<Unit> value )
    {
        submitCallback = value;
    }
}
