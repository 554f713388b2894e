/*
 * Loads the dialog_menu layout and fills the list view with one simple_list_item_1 row per string.
 * A tap reads its text from the same list the caller passed in, so position and text always match
 * the shown rows.
 */
package com.inuker.bluetooth.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.inuker.bluetooth.R;

import java.util.List;

/**
 * A titled list of choices; picking one closes the dialog and reports its position and text.
 */
public class AddMenuWindowDialog extends Dialog {
    private PeriodListener listener;

    public AddMenuWindowDialog(Context context, int style, final List<String> list, String title) {
        // host swaps a child activity shown in a tab for its parent activity, so the dialog has a
        // window to attach to.
        super(LoadingDialog.host(context), style);
        setContentView(R.layout.dialog_menu);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ListView lvMenu = findViewById(R.id.lvMenu);
        lvMenu.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, list));
        // Dismisses even with no listener set. Otherwise it reports, e.g., position 1 and "b" for
        // a tap on the second row of ["a", "b"].
        lvMenu.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.refreshListener(position, list.get(position));
            }
        });
    }

    public void setListener(PeriodListener listener) {
        this.listener = listener;
    }

    public interface PeriodListener {
        void refreshListener(int iType, String iAreaNumber);
    }
}
