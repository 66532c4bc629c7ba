/*
 * Builds the main server screen: ip and port fields that reject whitespace, the start button it
 * publishes to MainActivity.mainButton, an ads sheet, and four text views showing connection info.
 * The four views are held in static fields so the static postServerData and
 * postResetConnectionInfo can post updates to the main looper without a fragment reference. Saved
 * ip and port come from the server-data preferences, with defaults when absent. Until onCreateView
 * has set the views, posted updates hit null fields and are swallowed by their catch blocks.
 */
package com.jalmebex.mcserverconnector;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ServerFragment extends androidx.fragment.app.Fragment {
    /**
     * Static, so every instance shares them, and the most recent onCreateView overwrites them.
     */
    private static TextView serverNameView;
    private static TextView descriptionView;
    private static TextView playersView;
    private static TextView pingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.server_fragment, container, false);

        // Published so other classes can click it. FavoriteServersFragment.playOnServer uses it to
        // stop and start the server.
        MainActivity.mainButton = rootView.findViewById(R.id.start_server);

        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };

        EditText ip = rootView.findViewById(R.id.server_ip);
        EditText port = rootView.findViewById(R.id.server_port);

        ip.setFilters(new InputFilter[]{filter});
        port.setFilters(new InputFilter[]{filter});

        // When focus leaves, every run of whitespace is removed as a second pass, so " 19 132"
        // becomes "19132".
        ip.setOnFocusChangeListener((v, hasFocus) -> trimIpOnFocusLost(ip, v, hasFocus));

        port.setOnFocusChangeListener((v, hasFocus) -> trimPortOnFocusLost(port, v, hasFocus));


        SharedPreferences donorData = getContext().getSharedPreferences(Constants.purchasePrefsName, Context.MODE_PRIVATE);
        // Read under the key named by Constants.billingPublicKey, defaulting to false when it has
        // never been stored.
        boolean adsRemovedSaved = donorData.getBoolean(Constants.billingPublicKey, false);

        ImageView removeAds = rootView.findViewById(R.id.remove_ads_butt);

        // When stored as true, the button is hidden and the start button gets the
        // start_server_button drawable. Otherwise the button opens the remove-ads sheet.
        if (adsRemovedSaved) {
            removeAds.setVisibility(View.GONE);

            MainActivity.mainButton.setImageDrawable(getResources().getDrawable(R.drawable.start_server_button));


        } else {
            removeAds.setOnClickListener(view -> showRemoveAdsSheet(adsRemovedSaved, rootView, view));
        }

        serverNameView = rootView.findViewById(R.id.server_connection_name);
        descriptionView = rootView.findViewById(R.id.server_connection_description);
        playersView = rootView.findViewById(R.id.server_connection_players);
        pingView = rootView.findViewById(R.id.server_connection_ping);


        // Defaults are "play.server.ip" and 19132 when the keys are missing. The port is stored as
        // an int. If reading either value throws, the catch leaves whatever was set before the
        // failure, for example the ip without the port.
        try {
            SharedPreferences savedServer = getActivity().getApplicationContext().getSharedPreferences(Constants.serverDataPrefsName, Context.MODE_PRIVATE);

            String savedIp = savedServer.getString("server_ip", "play.server.ip");
            ip.setText(savedIp);

            String savedPort = String.valueOf(savedServer.getInt("server_port", 19132));
            port.setText(savedPort);

        } catch (Exception ex) {
        }

        return rootView;
    }

    /**
     * Posts the reset to the main looper, so it may be called from any thread.
     */
    static void postResetConnectionInfo() {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> resetConnectionInfo());
        } catch (Exception ignored) {
        }
    }

    private static void dismissSheet(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void trimPortOnFocusLost(EditText port, View view, boolean hasFocus) {
        if (!hasFocus) {
            String portS  = port.getText().toString().replaceAll("\\s+","");
            port.setText(portS);
        }
    }

    static void postServerData(String data) {
        // Pads with seven fields so the split in showServerData always reaches index 7. For
        // "3;MyServer;40", index 7 is one of the padding values, while data with eight or more
        // fields keeps its own values there.
        data = data + ";unkown;unkown;unkown;unkown;unkown;unkown;unkown";
        try {
            final String finalData = data;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> showServerData(finalData));
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the price text from MainActivity.itemPrice. The close label dismisses the sheet.
     */
    private void showRemoveAdsSheet(boolean adsRemovedSaved, View rootView, View view) {
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.DialogAnimation;

        dialog.setContentView(R.layout.remove_ads_sheet);
        TextView close = dialog.findViewById(R.id.close_sheet);

        TextView iapPrice = dialog.findViewById(R.id.iapPrice);
        iapPrice.setText("One time purchase\n" + MainActivity.itemPrice);

        if (adsRemovedSaved) {
            dialog.findViewById(R.id.purchase_button).setEnabled(false);
            ImageButton purchase = rootView.findViewById(R.id.purchase_button);
            purchase.setImageDrawable(getResources().getDrawable(R.drawable.purchased));
        }

        close.setOnClickListener(v -> dismissSheet(dialog, v));


        dialog.show();

    }

    private static void trimIpOnFocusLost(EditText ip, View view, boolean hasFocus) {
        if (!hasFocus) {
            String ipS  = ip.getText().toString().replaceAll("\\s+","");
            ip.setText(ipS);
        }
    }

    /**
     * Runs on the main thread. Any exception, such as views not created yet, is ignored and the
     * display stays unchanged. ServerRelay puts players at 0, the name at 1, the ping at 2 and
     * the description at 7.
     */
    private static void showServerData(String data) {
        try {
            String[] splitData = data.split(";");
            serverNameView.setText("Server data\n" + splitData[1]);
            descriptionView.setText("Description\n" + splitData[7]);
            playersView.setText("Players\n" + splitData[0]);
            pingView.setText("Ping\n" + splitData[2] + "ms");
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the placeholder string resources on all four views. If the views are not set yet,
     * the exception is ignored.
     */
    private static void resetConnectionInfo() {
        try {
            serverNameView.setText(R.string.server_connection_name);
            descriptionView.setText(R.string.server_connection_description);
            playersView.setText(R.string.server_connection_players);
            pingView.setText(R.string.server_connection_ping);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
