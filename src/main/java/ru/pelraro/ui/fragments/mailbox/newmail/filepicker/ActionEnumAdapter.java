/*
 * Lists the attach actions the file picker offers, one row per action, and hands a tapped row to
 * the presenter. The constructor builds the list once. Action names are read from a string-array
 * resource and turned into SelectAttachActions constants. The photo action is then dropped when no
 * camera is found, and the money action when the state provider rules it out. Each constant
 * supplies its label, tag, icon and stable id, and its perform method calls the matching presenter
 * method.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.dialogs.ActionListDialog.ActionItem;
import ru.pelraro.ui.fragments.settings.AccountAvatarAndNameFragment;

/**
 * The untyped RecyclerView overrides only delegate to the typed inflateViewHolder and
 * bindViewHolder below.
 */
public class ActionEnumAdapter extends RecyclerView.Adapter {

    private Context context;

    private FilePickerPresenter presenter;

    private FilePickerPresenter.StateInfoProvider stateInfo;

    /**
     * Fixed after construction. Every entry is a SelectAttachActions constant, and the click
     * handler's cast relies on that.
     */
    private List<ActionItem> actions;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only place holders are created, and it
        // always returns an ActionViewHolder.
        bindViewHolder((ActionViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ActionEnumAdapter(Context context, FilePickerPresenter presenter, FilePickerPresenter.StateInfoProvider stateInfo) {
        this.context = context;
        this.presenter = presenter;
        this.stateInfo = stateInfo;
        // Built after the three fields are set, because buildActions needs both the context and
        // the state provider.
        actions = new ArrayList<>(buildActions());
        // Ids come from enum ordinals, so each id stays tied to its action even after CREATE_PHOTO
        // or SEND_MONEY is removed and positions shift.
        setHasStableIds(true);
    }

    public ActionViewHolder inflateViewHolder(ViewGroup parent, int type) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filepicker_action, parent, false);
        return new ActionViewHolder(view);
    }

    public void bindViewHolder(ActionViewHolder holder, int position) {
        final ActionItem action = actions.get(position);
        final String text = action.toString(context);
        holder.titleView.setText(text);
        holder.iconView.setVisibility(View.VISIBLE);
        holder.iconView.setImageResource(action.getIconResId());
        // The tag is a resource string per action, attached to the row view so the row can be
        // found by that tag.
        if (action.getTag(context) != null) {
            holder.itemView.setTag(action.getTag(context));
        }
    }

    @Override
    public long getItemId(int position) {
        return actions.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    private List<ActionItem> buildActions() {
        // Either a back or a front camera is enough to keep the photo action.
        final boolean isCameraAvailable = AccountAvatarAndNameFragment.isCameraAvailable(context)
                || AccountAvatarAndNameFragment.isFrontCameraAvailable(context);
        final List<ActionItem> actions = loadActions();
        if (!isCameraAvailable) {
            // List.remove(Object) drops only the first occurrence, so a name repeated in the array
            // would leave a copy behind.
            actions.remove(SelectAttachActions.CREATE_PHOTO);
        }
        if (!hasMoneyPermission()) {
            actions.remove(SelectAttachActions.SEND_MONEY);
        }
        return actions;
    }

    private boolean hasMoneyPermission() {
        // Money is offered only when the message has no money attachment yet, is not scheduled,
        // and the account for the login passes the MONEY_TRANSFER access check. The two cheap
        // flags short-circuit before the data manager is consulted.
        return !stateInfo.hasMoneyAttaches() && !stateInfo.isScheduledMessage() &&
                (CommonDataManager.from(context)).checkAccess(stateInfo.getLogin(), AccessRequest.MONEY_TRANSFER);
    }

    private List<ActionItem> loadActions() {
        // The array order sets the row order. An entry that names no constant makes valueOf throw
        // IllegalArgumentException, so the array and the enum must agree.
        final String[] actionsList = context.getResources().getStringArray(R.array.add_attach_actions);
        final List<ActionItem> actions = new ArrayList<>();
        for (String action : actionsList) {
            actions.add(SelectAttachActions.valueOf(action));
        }
        return actions;
    }

    class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private ImageView iconView;

        ActionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.add_attach_action);
            iconView = (ImageView) itemView.findViewById(R.id.add_attach_icon);
        }

        @Override
        public void onClick(View v) {
            final int adapterPosition = getAdapterPosition();
            // NO_POSITION comes back while the holder's item is removed or pending an adapter
            // update; such a tap is ignored.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                ((SelectAttachActions) actions.get(adapterPosition)).perform(presenter);
            }
        }

    }

    private enum SelectAttachActions implements ActionItem {

        SELECT_FILE(R.string.mapp_attach_select_file, R.string.tag_attach_file, R.drawable.ic_add_attach_file) {
            void perform(FilePickerPresenter presenter) {
                presenter.selectFile();
            }
        },
        CREATE_PHOTO(R.string.take_photo, R.string.tag_take_photo, R.drawable.ic_add_attach_take_photo) {
            void perform(FilePickerPresenter presenter) {
                presenter.takePhoto();
            }
        },
        SELECT_FILE_FROM_CLOUD(R.string.get_file_from_cloud, R.string.tag_get_file_from_cloud, R.drawable.ic_add_attach_form_cloud) {
            void perform(FilePickerPresenter presenter) {
                presenter.selectFileFromCloud();
            }
        },
        SELECT_IMAGE(R.string.mapp_attach_select_image, R.string.tag_attach_image_or_video, R.drawable.ic_add_attach_picture) {
            void perform(FilePickerPresenter presenter) {
                presenter.selectImage();
            }
        },
        SELECT_FROM_OTHER_APP(R.string.mapp_attach_select_from_another_app, R.string.tag_attach_by_external_app, R.drawable.ic_add_attach_app) {
            void perform(FilePickerPresenter presenter) {
                presenter.selectFromOtherApp();
            }
        },
        SEND_MONEY(R.string.attach_send_money, R.string.tag_send_money, R.drawable.ic_add_attach_money) {
            void perform(FilePickerPresenter presenter) {
                presenter.sendMoney();
            }
        };

        private final int mTextResId;
        private final int mIconResId;
        private final int mTagResId;

        SelectAttachActions(int text, int tag, int icon) {
            mTextResId = text;
            mTagResId = tag;
            mIconResId = icon;
        }

        /**
         * Each constant overrides this to call exactly one presenter method.
         */
        abstract void perform(FilePickerPresenter presenter);

        @Override
        public String toString(Context context) {
            return context.getResources().getString(mTextResId);
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(mTagResId);
        }

        @Override
        public int getId() {
            // Ordinals double as stable ids, so reordering the constants changes the ids.
            return ordinal();
        }

        @Override
        public int getIconResId() {
            return mIconResId;
        }

    }
}
