/*
 * Shows geocoded search results as a list of one-line addresses. Picking a line passes the
 * matching Address to the host activity's menu box, and cancel only closes the dialog. The list
 * arrives through the constructor, is saved to the Bundle in onSaveInstanceState, and is read back
 * in onCreateDialog. This lets a framework-recreated instance, built with the empty constructor,
 * rebuild the same list.
 */
package com.teltario.davinci.locationpicker.google.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;

import com.teltario.davinci.locationpicker.R;
import com.teltario.davinci.locationpicker.google.GooLocPickMain;
import com.teltario.davinci.locationpicker.google.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment with a constructor that takes arguments is not recreated through it. This class
 * restores its list from saved state instead.
 */
@SuppressLint("ValidFragment")
public class QueryResultList extends DialogFragment{

    /**
     * Must be non-null when onCreateDialog and onSaveInstanceState run. A fragment built with the
     * empty constructor gets the list only from saved state.
     */
    private List<Address> mAddressList;
    /**
     * Built from mAddressList in the same order, so a clicked index points at the matching
     * Address.
     */
    private String[] mAddressLineList;
    private static final String KEY_ADDRESS_LIST = "key_address_list";

    /**
     * Used by the framework on recreation; mAddressList is then filled from saved state.
     */
    public QueryResultList() {
        // required empty constructor for dialog fragment
    }

    public QueryResultList(List<Address> addr) {
        mAddressList = addr;
    }

    public static void showQueryResultList(List<Address> result, FragmentManager fm) {
        Logger.d(QueryResultList.class, "showQueryResultList()");
        // No tag lookup is done, so each call adds a new dialog.
        new QueryResultList(result).show(fm, "query_result_list");
    }

    /**
     * Joins each address's lines with ", ". For example, lines "1 Main St" and "Springfield"
     * become "1 Main St, Springfield". getMaxAddressLineIndex is -1 when an address has no lines,
     * which gives an empty string.
     */
    private void buildAddressLineList() {
        mAddressLineList = new String[mAddressList.size()];
        for (int i = 0; i < mAddressList.size(); i++) {
            Address addr = mAddressList.get(i);
            StringBuilder line = new StringBuilder(addr.getMaxAddressLineIndex() < 0 ? "" : addr.getAddressLine(0));
            for (int j = 1; j <= addr.getMaxAddressLineIndex(); j++) {
                line.append(", ").append(addr.getAddressLine(j));
            }
            mAddressLineList[i] = line.toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state must replace the list before the display strings are built from it.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ADDRESS_LIST)) {
            mAddressList = savedInstanceState.getParcelableArrayList(KEY_ADDRESS_LIST);
        }
        buildAddressLineList();
        return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.search_select)
        .setItems(mAddressLineList,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The item index is a position in mAddressLineList, which is also the position in
                // mAddressList.
                Address pickedAddress = mAddressList.get(item);
                onAddressClicked(pickedAddress);
            }

        }).setNegativeButton(R.string.search_cancel,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        }).create();
    }

    private void onAddressClicked(final Address address) {
        ((GooLocPickMain) getActivity()).getMenuBox().onAddressClicked(address);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putParcelableArrayList needs an ArrayList, and Address is Parcelable, so the list is
        // copied into one.
        outState.putParcelableArrayList(KEY_ADDRESS_LIST, new ArrayList<>(mAddressList));
    }

}
