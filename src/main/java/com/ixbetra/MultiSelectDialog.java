/*
 * Lets the user tick several names and returns the ticked ones to a listener. Callers chain the
 * setters to configure it before showing it. onCreateDialog builds the first ticks from
 * preSelectedIds into the checked array, and tick clicks keep that array current. submit reads it
 * back in list order to check the count and build the result. Cancel, back, or a touch outside
 * reaches the listener's onCancel instead.
 */
package com.ixbetra;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Dialog with a checkable list of names; on submit it hands back the checked ids and names when
 * their count is within the set limits, otherwise it says how many may be chosen and stays open.
 */
public class MultiSelectDialog extends DialogFragment {

    private String title = "";
    private int titleSize = 20;
    private String positiveText = "تایید";
    private String negativeText = "لغو";
    private int minSelection = 0;
    /**
     * With no maximum set, the only real bound is the list's size.
     */
    private int maxSelection = Integer.MAX_VALUE;
    private ArrayList<Integer> preSelectedIds = new ArrayList<>();
    private ArrayList<MultiSelectModel> list = new ArrayList<>();
    private SubmitCallbackListener listener;
    /**
     * Parallel to list by position; filled in onCreateDialog and kept current by the tick
     * listener, then read by submit.
     */
    private boolean[] checked;

    public interface SubmitCallbackListener {
        void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString);

        void onCancel();
    }

    public MultiSelectDialog title(String title) {
        this.title = title;
        return this;
    }

    /** Size of the title, in sp. */
    public MultiSelectDialog titleSize(int size) {
        titleSize = size;
        return this;
    }

    public MultiSelectDialog positiveText(String text) {
        positiveText = text;
        return this;
    }

    public MultiSelectDialog negativeText(String text) {
        negativeText = text;
        return this;
    }

    public MultiSelectDialog setMinSelectionLimit(int limit) {
        minSelection = limit;
        return this;
    }

    public MultiSelectDialog setMaxSelectionLimit(int limit) {
        maxSelection = limit;
        return this;
    }

    public MultiSelectDialog preSelectIDsList(ArrayList<Integer> ids) {
        // A null argument becomes an empty list, so no row starts ticked.
        preSelectedIds = ids == null ? new ArrayList<Integer>() : ids;
        return this;
    }

    public MultiSelectDialog multiSelectList(ArrayList<MultiSelectModel> list) {
        // A null list becomes empty, giving a dialog with no rows.
        this.list = list == null ? new ArrayList<MultiSelectModel>() : list;
        return this;
    }

    public MultiSelectDialog onSubmit(SubmitCallbackListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[list.size()];
        // The same array is both the dialog's initial state and its record of ticks, so it must
        // exist before the builder uses it.
        checked = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).getName();
            // Ids are matched by Integer equality, so a preselected id that is absent from the
            // list is ignored.
            checked[i] = preSelectedIds.contains(list.get(i).getId());
        }

        TextView tv_title = new TextView(getActivity());
        // Converts 16dp to pixels for the current screen density.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        tv_title.setPadding(pad, pad, pad, pad / 2);
        tv_title.setGravity(Gravity.START);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        tv_title.setText(title);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(tv_title)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button reports a cancel to the listener.
                        if (listener != null) listener.onCancel();
                    }
                })
                .create();
        // The positive button's own listener is set once shown, so a refused submit keeps the
        // dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onCancel();
    }

    private void submit() {
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (checked[i]) {
                ids.add(list.get(i).getId());
                names.add(list.get(i).getName());
            }
        }
        // With limits 1 and 3, ticking no row or four rows shows the message and keeps the ticks
        // as they are.
        if (ids.size() < minSelection || ids.size() > maxSelection) {
            // The maximum shown is capped at the list size: with no maximum set and five rows, the
            // message says 5, not Integer.MAX_VALUE.
            int max = Math.min(maxSelection, list.size());
            Toast.makeText(getActivity(), "حداقل " + minSelection + " و حداکثر " + max + " مورد را انتخاب کنید",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Names are joined in list order with ", ", e.g. "A, B, C".
        StringBuilder dataString = new StringBuilder();
        for (String name : names) {
            if (dataString.length() > 0) dataString.append(", ");
            dataString.append(name);
        }
        // Dismissed before the callback, so the listener runs after the dialog has closed.
        dismiss();
        if (listener != null) listener.onSelected(ids, names, dataString.toString());
    }
}
