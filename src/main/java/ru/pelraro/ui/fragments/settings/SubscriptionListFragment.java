/*
 * Shows the active subscriptions in a ListView that a presenter fills. The presenter is created in
 * onCreate and asked to load in onCreateView. It passes the items back through showSubscriptions,
 * and a tapped row goes back to the presenter together with its position. An empty result does not
 * show an empty list: it shows a toast and closes the host activity.
 */
package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.ui.fragments.adapter.SubscriptionAdapter;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;

public class SubscriptionListFragment extends BaseMailFragment implements SubscriptionListPresenter.View {

    /**
     * Created with the fragment and attached to the list before any items arrive, so the list is
     * empty until showSubscriptions fills it.
     */
    private final SubscriptionAdapter adapter = new SubscriptionAdapter();
    private SubscriptionListPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SubscriptionListPresenterImpl(getContext(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscription_list_fragment, null);
        ListView listView = (ListView) view.findViewById(R.id.subscription_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The row position is passed as given and matches its index in the items last
                // given to setItems.
                presenter.onSubscriptionClick(getActivity(), position);
            }
        });
        presenter.loadSubscriptions();
        return view;
    }

    @Override
    public void showSubscriptions(List<SubscriptionListPresenter.Item> items) {
        // With no items, the whole activity finishes after the toast, not just this fragment.
        if (!items.isEmpty()) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getContext(), R.string.no_active_subscriptions, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }
}
