package app.input;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ui.BaseFragment;

import res.LayoutIds;
import res.ViewIds;

import fc.u_2;

import storage.TextStore;

import qc.a_2;

import zc.g_2;

/** fragment containing a text input field */
public final class InputFragment extends BaseFragment
{
    {
        // Set at construction, before onViewCreated looks up views in this layout.
        setContentLayout(LayoutIds.layout);
    }

    private static final void onSubmitClicked(InputFragment self, View clicked) {
      String name = ((EditText) self.getRootView().findViewById(ViewIds.editText)).getText().toString();

      // When g_2.p returns true for the text, the click is ignored: nothing is saved, the fragment
      // stays open and the callback is not run.
      if (g_2.p(name)) return;

      TextStore.store.save(name);
      self.close();

      // Runs only after saving and closing; a null callback is skipped.
      if (self.submitCallback != null) self.submitCallback.b();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated( view, savedInstanceState );

        ((Button) getRootView().findViewById( ViewIds.submitButton ))
                .setOnClickListener( clicked -> onSubmitClicked(this, clicked) );
    }

    /** callback invoked after submit is clicked */
    private a_2<u_2> submitCallback;

    /** @return callback invoked after submit is clicked */
    public final a_2<u_2> getSubmitCallback()
    {
        return submitCallback;
    }

    /** @param value callback invoked after submit is clicked */
    public final void setSubmitCallback( a_2<u_2> value )
    {
        submitCallback = value;
    }
}
