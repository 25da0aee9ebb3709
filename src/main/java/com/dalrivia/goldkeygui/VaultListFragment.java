/*
 * Shows the items of one vault path as either a list or a grid, with both views fed by one shared
 * adapter and a context menu whose options and handling come from the host. The path arrives
 * through the arguments. onViewCreated builds the adapter from the host's sign-in object and
 * reports the load result through onFirstLoad. The list-or-grid choice is kept in private shared
 * preferences under "ViewState": showGridView reads it, flipViewState toggles it, and setListMode
 * applies it to the two views. The host is captured in onAttach and cleared in onDetach.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link VaultListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link VaultListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VaultListFragment extends Fragment {
    private static final String ARG_GKV_PATH = "gkvPath";
    private String gkvPath;
    /**
     * One adapter backs both views and is passed back to the host in every callback, so changes
     * made through it show in whichever view is visible.
     */
    private gkvItemAdapter itemAdapter;

    private GridView gridView;
    /**
     * Starts null so that setListMode can tell the views have not been found yet.
     */
    private ListView listView = null;

    private OnFragmentInteractionListener mListener = null;

    public VaultListFragment() {
        // Required empty public constructor
    }

    public static VaultListFragment newInstance(String gkvPath) {
        VaultListFragment fragment = new VaultListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GKV_PATH, gkvPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any stored value other than "List" counts as grid: with no key set the default "List" gives
     * false, "Grid" gives true, and so would any other string.
     */
    public static Boolean showGridView(Context context) {
        String default_state = "List";
        SharedPreferences pref = context.getSharedPreferences("DalriViaVault Settings", Context.MODE_PRIVATE);
        String view_state = pref.getString("ViewState", default_state);
        return !view_state.equals(default_state);
    }

    /**
     * A missing key is read as "List" and becomes "Grid". Only an exact "List" becomes "Grid"; any
     * other value, including "Grid", becomes "List".
     */
    public static void flipViewState(Context context) {
        String show_list = "List";
        String show_grid = "Grid";
        String default_state = show_list;
        SharedPreferences pref = context.getSharedPreferences("DalriViaVault Settings", Context.MODE_PRIVATE);
        String view_state = pref.getString("ViewState", default_state);

        /* flip whatever is current state */
        SharedPreferences.Editor editor = pref.edit();
        if (view_state.equals(show_list))   editor.putString("ViewState", show_grid);
        else                                editor.putString("ViewState", show_list);
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // showGridView call right after this already sees the new value.
        editor.apply();
    }

    /**
     * Does nothing while detached or before onViewCreated has found both views; otherwise exactly
     * one view is visible, which getItemForContextMenu relies on.
     */
    public void setListMode(Boolean showGrid) {
        if (mListener == null) return;
        if ((gridView == null) || (listView == null)) return;

        if (showGrid) {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gkvPath = getArguments().getString(ARG_GKV_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vault_list, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a host there is no sign-in object, so neither the adapter nor the views are
        // wired and the layout stays empty.
        if (mListener == null) return;
        itemAdapter = new gkvItemAdapter(mListener.getGKSignIn(), gkvPath, new gkvItemAdapter.OnTransferFiles() {
            public void onSuccess() {
                if (mListener == null) return;
                mListener.onFirstLoad(itemAdapter);
            }

            // The status is not passed on; the host is given a null adapter to signal that loading
            // failed.
            public void onFailed(long status) {
                if (mListener == null) return;
                mListener.onFirstLoad(null);
            }
        });

        listView = view.findViewById(R.id.listView);
        gridView = view.findViewById(R.id.gridView);

        // One listener serves both views; parent is whichever view was tapped, so the position is
        // looked up in the right one.
        AdapterView.OnItemClickListener itemSelected = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {
                if (mListener == null) return;
                gkvItem item = (gkvItem) parent.getItemAtPosition(position);
                mListener.onItemSelected(itemAdapter, item);
            }
        };

        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(itemSelected);
        // Registering makes a long press on a row call onCreateContextMenu with that row's
        // position in the menu info.
        registerForContextMenu(listView);

        gridView.setAdapter(itemAdapter);
        gridView.setOnItemClickListener(itemSelected);
        registerForContextMenu(gridView);

        // Applies the stored mode once both views have their adapter.
        setListMode(showGridView(getContext()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The position refers to the visible view, but both views share one adapter, so either lookup
     * yields the same item. Returns null when detached.
     */
    private gkvItem getItemForContextMenu(AdapterView.AdapterContextMenuInfo info) {
        if (mListener == null) return null;
        if (gridView.getVisibility() == View.VISIBLE) {
            return (gkvItem) gridView.getItemAtPosition(info.position);
        } else {
            return (gkvItem) listView.getItemAtPosition(info.position);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the two AdapterViews are registered, so the menu info is always the adapter kind
        // that carries a position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        gkvItem item = getItemForContextMenu(info);
        if (item == null) return;
        if (mListener == null) return;
        menu.setHeaderTitle(item.name);

        // The host supplies the option labels; a null result leaves the menu with only its header.
        String[] options = mListener.onCreateMenuFor(item);
        if (options == null) return;
        for (String option : options) {
            menu.add(option);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The selected item carries the menu info of the row that was long-pressed, so the item is
        // found again here rather than stored between calls.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        gkvItem item = getItemForContextMenu(info);
        if (item == null) return true;
        if (mListener == null) return true;
        // Options are added by title only, so the host identifies the choice by the exact label
        // string it returned from onCreateMenuFor.
        mListener.onMenuSelectedFor(itemAdapter, item, menuItem.getTitle().toString());
        // Returns true even when nothing was sent, so the selection is always treated as handled
        // here.
        return true;
    }

    /**
     * The host supplies the sign-in object and the menu options, and receives load results, taps
     * and menu choices.
     */
    public interface OnFragmentInteractionListener {
        GKSignIn getGKSignIn();
        void onFirstLoad(gkvItemAdapter adapter);
        void onItemSelected(gkvItemAdapter gkvAdapter, gkvItem item);
        String[] onCreateMenuFor(gkvItem item);
        void onMenuSelectedFor(gkvItemAdapter gkvAdapter, gkvItem item, String option);
    }
}
