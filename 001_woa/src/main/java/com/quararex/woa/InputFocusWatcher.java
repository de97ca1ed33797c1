package com.quararex.woa;

import android.view.View;
import android.widget.TableLayout;

/**
 * Moves the focus to the next digit field once this one is full.
 */
final class InputFocusWatcher extends TextChangeListener {

    final ChangeNotifyEditText input;

    final TableLayout layout;

    final int size;

    InputFocusWatcher(Object owner, ChangeNotifyEditText input, TableLayout layout) {
        this.input = input;
        this.layout = layout;
        // the e-card dialog (InputFormConfig) takes two digits a position, the e-key dialog one
        this.size = owner instanceof InputFormConfig ? 2 : 1;
    }

    public void onTextChanged() {
        View next = layout.findViewById(input.getId() + 1);
        if (input.getText().length() >= size && next != null) {
            next.requestFocus();
        }
    }
}
