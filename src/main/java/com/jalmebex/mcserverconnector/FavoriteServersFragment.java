/*
 * Keeps favourite servers as "ip:port" strings in a shared-preferences string set under the key
 * "serverlist", lists their IPs, and lets the user add, edit, delete or connect to an entry
 * through full-screen dialog sheets. loadServerList reads the set and splits each entry into
 * parallel ip and port arrays in the set's iteration order. It then binds list clicks to
 * showFavoriteSheet with those arrays, the set it read and one editor. The sheet's handlers
 * rebuild the stored key from the arrays by list position, write the set back and call
 * refreshServerList, which loads again from preferences. Loading needs the fragment's view, so it
 * starts from onViewCreated, not onCreateView.
 */
package com.jalmebex.mcserverconnector;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FavoriteServersFragment extends androidx.fragment.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorites_fragment, container, false);
        ImageView addServer = rootView.findViewById(R.id.add_server_favorite);

        addServer.setOnClickListener(view -> showCreateSheet(view));

        return rootView;
    }

    /**
     * Only delegates to loadServerList. Callers use it after each write so the list, the arrays
     * and the click listener all describe the new set.
     */
    void refreshServerList() {
        loadServerList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadServerList reads getView(), which returns a view only once onCreateView has
        // returned, so the first load waits until here.
        refreshServerList();
    }

    void loadServerList() {
        SharedPreferences serverList = Objects.requireNonNull(getActivity()).getApplicationContext().getSharedPreferences(Constants.serverListPrefsName, Context.MODE_PRIVATE);
        // Null when the key has never been written. In that case the list is empty and the click
        // handlers get a null set, which no item click can reach.
        Set<String> ipPortListSaved = serverList.getStringSet("serverlist", null);
        // This one editor is captured by the click listener and shared by the delete and save
        // handlers of every sheet opened until the next load.
        SharedPreferences.Editor editor = serverList.edit();

        String[] ipArray;
        String[] portArray;

        if (ipPortListSaved != null) {
            Iterator<String> itr = ipPortListSaved.iterator();
            // Both arrays are sized to the set, and index i in each belongs to the same entry. The
            // set's iteration order decides the row order, so a row position indexes both arrays.
            ipArray = new String[ipPortListSaved.size()];
            portArray = new String[ipPortListSaved.size()];
            int i = 0;
            while (itr.hasNext()) {
                String serverData = itr.next();
                // Keep empty parts so an entry with an empty port still yields two fields
                ipArray[i] = serverData.split(":", -1)[0];
                // Entries written by this class contain at least one colon because both save paths
                // join with ":". Text after a second colon is dropped: ip "a:b" with port "1" is
                // stored as "a:b:1" and reads back as ip "a", port "b".
                portArray[i] = serverData.split(":", -1)[1];
                i++;
            }
        } else {
            ipArray = new String[]{};
            portArray = new String[]{};
        }

        List<String> ipList = Arrays.asList(ipArray);
        // Copied into an ArrayList so the adapter gets its own list. Only IPs are shown, while
        // ports stay in portArray at the same index.
        ArrayList<String> arrayList = new ArrayList<>(ipList);

        ArrayAdapter adapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()), R.layout.server_list_item, R.id.server_list_item, arrayList);

        ListView lv = getView().findViewById(R.id.saved_servers);
        lv.setAdapter(adapter);

        // The lambda captures the arrays, set and editor of this load. Each refresh installs a new
        // listener, so positions keep matching the rows on screen.
        lv.setOnItemClickListener((parent, view, position, id) -> showFavoriteSheet(ipArray, portArray, ipPortListSaved, editor, parent, view, position, id));
    }

    /**
     * Opens a full-screen sheet for the entry at the clicked position, filling the inputs from the
     * arrays and wiring play, edit, cancel, delete and save to the handlers below.
     */
    private void showFavoriteSheet(String[] ipArray, String[] portArray, Set<String> ipPortListSaved, SharedPreferences.Editor editor, AdapterView<?> parent, View view, int position, long id) {
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.DialogAnimation;

        dialog.setContentView(R.layout.favorite_server_sheet);
        TextView close = dialog.findViewById(R.id.close_sheet);
        close.setOnClickListener(v -> dismissSheet(dialog, v));

        // The values at opening are kept so Cancel can restore them after the user has typed over
        // the inputs.
        String ip = ipArray[position];
        String port = portArray[position];

        TextInputLayout ipInput = dialog.findViewById(R.id.server_ip);
        TextInputLayout portInput = dialog.findViewById(R.id.server_port);
        ipInput.getEditText().setText(ipArray[position]);
        portInput.getEditText().setText(portArray[position]);

        Button playAtThisServer = dialog.findViewById(R.id.play_on_this_server);
        playAtThisServer.setOnClickListener(v -> playOnServer(ipArray, position, portArray, dialog, v));

        Button edit = dialog.findViewById(R.id.edit);
        Button cancel = dialog.findViewById(R.id.cancel);
        Button delete = dialog.findViewById(R.id.delete);
        Button save = dialog.findViewById(R.id.save);
        edit.setOnClickListener(v -> setEditMode(portInput, ipInput, playAtThisServer, edit, cancel, delete, save, v));
        cancel.setOnClickListener(v -> setViewOnlyMode(playAtThisServer, edit, cancel, delete, save, ipInput, ip, portInput, port, v));
        delete.setOnClickListener(v -> deleteFavorite(ipPortListSaved, ipArray, position, portArray, editor, dialog, v));
        save.setOnClickListener(v -> saveEditedFavorite(ipPortListSaved, ipArray, position, portArray, ipInput, portInput, editor, dialog, v));


        dialog.show();
    }

    /**
     * Removes the entry rebuilt from the arrays at this position. The removal only matches when
     * that string equals the stored one exactly. editor.clear() wipes every key in this
     * preferences file, and only "serverlist" is written back.
     */
    private void deleteFavorite(Set<String> ipPortListSaved, String[] ipArray, int position, String[] portArray, SharedPreferences.Editor editor, Dialog dialog, View view) {
        String currentServer = ipArray[position] + ":" + portArray[position];

        ipPortListSaved.remove(currentServer);
        editor.clear();
        editor.putStringSet("serverlist", ipPortListSaved);
        editor.apply();

        // Reloading before dismissing means the list under the sheet already lacks the deleted row
        // when the sheet closes.
        refreshServerList();
        dialog.dismiss();
    }

    /**
     * Replaces the old entry with the typed ip and port. The typed text is stored as is, so an
     * empty port gives "host:", which the -1 split reads back as port "". If the new string equals
     * another stored entry, the set keeps one copy and the list loses a row.
     */
    private void saveEditedFavorite(Set<String> ipPortListSaved, String[] ipArray, int position, String[] portArray, TextInputLayout ipInput, TextInputLayout portInput, SharedPreferences.Editor editor, Dialog dialog, View view) {
        String oldServerIpPort = ipArray[position] + ":" + portArray[position];
        String newServerIpPort = ipInput.getEditText().getText() + ":" + portInput.getEditText().getText();

        ipPortListSaved.remove(oldServerIpPort);
        ipPortListSaved.add(newServerIpPort);

        // As in deleteFavorite, clear() drops every other key in this file before "serverlist" is
        // put back.
        editor.clear();
        editor.putStringSet("serverlist", ipPortListSaved);
        editor.apply();

        refreshServerList();

        dialog.dismiss();
    }

    /**
     * Drives the server screen through MainActivity's static fields. If a server is running, one
     * click on the main button stops it. The ip and port fields are then overwritten, and a second
     * click starts it with them, so the field writes fall between the two clicks.
     */
    private static void playOnServer(String[] ipArray, int position, String[] portArray, Dialog dialog, View view) {
        if (MainActivity.serverRunning) {
            // Stop Server
            MainActivity.mainButton.callOnClick();
        }

        // Needs the server fragment's view to exist. Both fields are looked up by the same ids the
        // favourite sheets use, but inside that fragment's view.
        EditText serverIPtext = MainActivity.serverFragment.getView().findViewById(R.id.server_ip);
        EditText serverPorttext = MainActivity.serverFragment.getView().findViewById(R.id.server_port);

        serverIPtext.setText(ipArray[position]);
        serverPorttext.setText(portArray[position]);

        // Start server with new IP
        MainActivity.mainButton.callOnClick();
        dialog.dismiss();
    }

    /**
     * Enables both inputs and swaps play and edit for cancel, delete and save. Delete is reachable
     * only in this mode.
     */
    private static void setEditMode(TextInputLayout portInput, TextInputLayout ipInput, Button playAtThisServer, Button edit, Button cancel, Button delete, Button save, View view) {
        //Allow the user to edit the ip and port
        ipInput.getEditText().setEnabled(true);
        portInput.getEditText().setEnabled(true);
        //Show save and cancel button whilst hiding unneeded buttons in edit mode
        playAtThisServer.setVisibility(View.GONE);
        edit.setVisibility(View.GONE);
        cancel.setVisibility(View.VISIBLE);
        delete.setVisibility(View.VISIBLE);
        save.setVisibility(View.VISIBLE);
    }

    /**
     * Reverts to view-only. It restores the ip and port captured when the sheet opened and
     * disables the inputs, discarding any unsaved edits.
     */
    private static void setViewOnlyMode(Button playAtThisServer, Button edit, Button cancel, Button delete, Button save, TextInputLayout ipInput, String ip, TextInputLayout portInput, String port, View view) {
        //Show play and edit button whilst hiding unneeded buttons in view only mode
        playAtThisServer.setVisibility(View.VISIBLE);
        edit.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
        save.setVisibility(View.GONE);

        //Reset edited ip and port if set
        ipInput.getEditText().setText(ip);
        portInput.getEditText().setText(port);

        portInput.getEditText().setEnabled(false);
        ipInput.getEditText().setEnabled(false);
    }

    private static void dismissSheet(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Opens a blank full-screen sheet. Its save button passes the sheet to saveNewFavorite, which
     * reads the inputs from it.
     */
    private void showCreateSheet(View view) {
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.DialogAnimation;

        dialog.setContentView(R.layout.create_favorite_server_sheet);
        TextView close = dialog.findViewById(R.id.close_sheet);
        close.setOnClickListener(v -> dismissCreateSheet(dialog, v));

        Button save = dialog.findViewById(R.id.save_server);
        save.setOnClickListener(v -> saveNewFavorite(dialog, v));

        dialog.show();
    }


    private static void dismissCreateSheet(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Unlike edit and delete, this path copies the stored set into a new HashSet before adding and
     * does not clear the editor. Other keys in the file therefore survive.
     */
    private void saveNewFavorite(Dialog dialog, View view) {
        TextInputLayout ipInput = dialog.findViewById(R.id.server_ip);
        TextInputLayout portInput = dialog.findViewById(R.id.server_port);

        SharedPreferences serverList = getContext().getSharedPreferences(Constants.serverListPrefsName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = serverList.edit();

        Set<String> savedServers = serverList.getStringSet("serverlist", null);

        Set<String> updatedList = new HashSet<>();

        if (savedServers != null) {
            updatedList.addAll(savedServers);
        }

        // An empty field is replaced by the literal "empty", so ip "" with port "19132" is stored
        // as "empty:19132". Adding a string already in the set leaves the set unchanged.
        String toSave = (ipInput.getEditText().getText().toString().equals("") ? "empty" : ipInput.getEditText().getText().toString()) + ":" + (!portInput.getEditText().getText().toString().equals("") ? portInput.getEditText().getText().toString() : "empty");
        updatedList.add(toSave);

        editor.putStringSet("serverlist", updatedList);
        editor.apply();

        // The list is reloaded from preferences after apply(), whose in-memory update is visible
        // to the following read.
        refreshServerList();

        dialog.dismiss();
    }
}
