/*
 * Fragment that places two RankTableFragments into its layout and opens MoveUpDialog from the
 * move-up button. The second table gets scrollToMe=true in the constructor, before it is attached,
 * because setArguments is refused once a fragment is active. The first table gets no arguments.
 */
package com.syririo.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syririo.R;
import com.syririo.ui.Dialogs.MoveUpDialog;

/**
 * The ranking: the top ten, the table around the user, and the button that opens MoveUpDialog.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Created once per HomeFragment, so the same instances are placed again with replace each time
     * the view is created.
     */
    private final RankTableFragment topTable = new RankTableFragment();
    private final RankTableFragment myTable = new RankTableFragment();

    public HomeFragment() {
        Bundle arguments = new Bundle();
        arguments.putBoolean("scrollToMe", true);
        myTable.setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.topTableContainer, topTable)
                .replace(R.id.myTableContainer, myTable)
                .commit();
        view.findViewById(R.id.moveUpButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        new MoveUpDialog(getContext()).show();
    }
}
