/*
 * Robolectric tests of three reusable dialog fragments hosted in a bare FragmentActivity.
 * TextResultDialog and ActionListDialog report to a target fragment through onActivityResult, and
 * FinishActivityDialog finishes its host on the positive button. setUp adds a Target fragment that
 * records what it receives. show attaches each dialog to it with request code 7, commits and
 * idles, so the AlertDialog exists before any button or list item is clicked.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import park.exchange.client.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenericDialogsTest {
    private FragmentActivity activity;
    private Target target;

    public static class Target extends Fragment {
        int requestCode;
        /**
         * The result starts at 42 rather than 0, so a delivered RESULT_CANCELED, which is 0, can
         * be told apart from no call at all.
         */
        int resultCode = 42;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        target = new Target();
        // commitNow attaches the target before returning, so dialogs can point at it straight
        // away.
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
    }

    private AlertDialog show(BaseDialogFragment dialog) {
        dialog.setTargetFragment(target, 7);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // The show transaction is run at once and the looper idled, so getDialog returns a built
        // AlertDialog.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void textResultDialogAnswersItsTargetWithOkOrCancel() {
        AlertDialog dialog = show(TextResultDialog.newInstance(R.string.app_name, R.string.mailbox_create_new_cancel_confirm));
        assertEquals(activity.getString(R.string.mailbox_create_new_cancel_confirm),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, target.requestCode);
        assertEquals(Activity.RESULT_OK, target.resultCode);

        // The second instance takes plain strings instead of resource ids; the negative button
        // reports RESULT_CANCELED.
        click(show(TextResultDialog.newInstance("Title", "Plain text")), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, target.resultCode);
    }

    @Test
    public void actionListDialogShowsItsResourceTitleAndDeliversTheClickedItem() {
        Action first = new Action("First");
        Action second = new Action("Second");
        ActionListDialog dialogFragment = new ActionListDialog();
        Bundle args = new Bundle();
        // These argument keys have to match the ones ActionListDialog reads.
        args.putInt("title_res_id", R.string.app_name);
        args.putSerializable("actions", new Action[]{first, second});
        dialogFragment.setArguments(args);
        AlertDialog dialog = show(dialogFragment);
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        ListView list = dialog.getListView();
        // A real row view from the adapter is passed in, along with position and id 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_OK, target.resultCode);
        // The clicked action comes back serialized in the result intent's extra.
        assertEquals("Second", ((Action) target.data.getSerializableExtra("extra_item_click_action")).name);
    }

    @Test
    public void finishActivityDialogFinishesOnlyOnYes() {
        // Each call shows a new dialog; only the positive button finishes the host.
        click(showFinishDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        click(showFinishDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * This dialog has no target fragment, since it acts on its host activity.
     */
    private AlertDialog showFinishDialog() {
        FinishActivityDialog dialog = new FinishActivityDialog();
        dialog.show(activity.getSupportFragmentManager(), "finish");
        activity.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Serializable, so the actions array can be stored in the arguments Bundle and returned in the
     * result intent; the label comes from toString(Context).
     */
    static class Action implements ActionListDialog.ActionItem, java.io.Serializable {
        final String name;

        Action(String name) {
            this.name = name;
        }

        public int getIconResId() {
            return 0;
        }

        public int getId() {
            return 0;
        }

        public String toString(Context context) {
            return name;
        }

        public String getTag(Context context) {
            return null;
        }
    }
}
