/*
 * Shows a list of selectable actions in an alert dialog and reports the chosen one to its caller.
 * The actions come from the "actions" argument, and createAdapter turns them into an
 * ActionAdapter. A tap runs onItemClicked, which sends the picked item through deliverResult and
 * then dismisses; a cancel sends a cancel result instead. Subclasses can replace the adapter, add
 * extras to the result in onPrepareResult, or read the adapter through getAdapter.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;

public class ActionListDialog extends BaseDialogFragment {

    private ArrayAdapter<ActionItem> adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
        // A title string wins over a title resource. getInt returns 0 when the key is absent, so
        // with neither argument the dialog gets no title.
        if (getArguments().getString("title_string") != null) {
            builder.setTitle(getArguments().getString("title_string"));
        } else if(getArguments().getInt("title_res_id") != 0) {
            builder.setTitle(getArguments().getInt("title_res_id"));
        }
        // The adapter is kept in the field before it goes to the builder, because deliverResult
        // and getAdapter read it later.
        adapter = createAdapter(builder.getContext());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position of the tapped row in the adapter.
                onItemClicked(which);
            }
        });
        return builder.create().getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendCancelResult();
    }

    protected Adapter getAdapter() {
        return adapter;
    }

    /**
     * The result is sent first. The dialog is then dismissed even if the fragment state has
     * already been saved.
     */
    private void onItemClicked(int itemId) {
        deliverResult(itemId);
        dismissAllowingStateLoss();
    }

    protected void deliverResult(int itemId) {
        // Nothing is sent unless a target fragment or result receiver is set, and then only while
        // the fragment shows as a dialog. The extra holds the ActionItem at the tapped position,
        // cast to Serializable.
        if (getTargetFragment() != null || getResultReceiver() != null) {
            if (getShowsDialog()) {
                Intent data = new Intent();
                data.putExtra("extra_item_click_action", (Serializable) adapter.getItem(itemId));
                onPrepareResult(data, itemId);
                sendResult(Activity.RESULT_OK, data);
            }
        }
    }

    protected ArrayAdapter<ActionItem> createAdapter(Context context) {
        // Accepts an ActionItem[] as it is, or an Object[] whose elements are all ActionItems. Any
        // other array type throws a RuntimeException that names the type.
        final Serializable actions = getArguments().getSerializable("actions");
        if (actions instanceof ActionItem[]) {
            return new ActionAdapter(context, getLayoutRes(), (ActionItem[]) actions);
        }
        if (actions instanceof Object[]) {
            return new ActionAdapter(context, getLayoutRes(), toActionArray((Object[]) actions));
        }
        throw new RuntimeException("actions type are " + actions.getClass().getSimpleName());
    }

    /**
     * Copies the elements in order. The first element that is not an ActionItem throws, so the
     * array is converted whole or not at all.
     */
    private ActionItem[] toActionArray(Object[] actions) {
        List<ActionItem> actionItems = new ArrayList<>();
        for (Object object : actions) {
            if (object instanceof ActionItem) {
                actionItems.add((ActionItem) object);
            } else {
                throw new RuntimeException("actions are Object[], size = " + actions.length + object.getClass().getSimpleName());
            }
        }
        return actionItems.toArray(new ActionItem[actionItems.size()]);
    }

    protected static int getLayoutRes() {
        return R.layout.select_dialog_item;
    }

    protected void onPrepareResult(Intent data, int itemId) {
    }

    private static class ActionAdapter extends ArrayAdapter<ActionItem> {
        private final Context context;

        public ActionAdapter(Context context, int layoutRes, ActionItem[] actionItems) {
            super(context, layoutRes, actionItems);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused; otherwise a new row is inflated from the same layout with
            // no parent.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.select_dialog_item, null);
            }
            ActionItem item = getItem(position);
            if (item != null) {
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                if (textView != null) {
                    // The row text comes from toString(Context), not from the default toString.
                    textView.setText(item.toString(context));
                }
                // The tag is set only when it is non-null, so a recycled row keeps its earlier tag
                // otherwise.
                String tag = item.getTag(context);
                if (tag != null) {
                    view.setTag(tag);
                }
            }
            return view;
        }
    }

    /**
     * Of these methods, the adapter above calls only toString(Context) and getTag(Context).
     */
    public interface ActionItem {
        int getIconResId();
        int getId();
        String toString(Context context);
        String getTag(Context context);
    }
}
