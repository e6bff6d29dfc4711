/*
 * Shows one of three panels (not connected, connecting, connected) and keeps it in step with the
 * VPN, using the state saved in PrefMgr and the VpnStatus.currentState string. The host
 * ConnectActivityAfin calls the show methods to switch panels, calls connectionState on each
 * status change to move the progress ring, and calls receiveTraffic with traffic figures. Button
 * clicks go straight back to that activity. Views are looked up once in onCreateView, and the
 * public methods dereference them without null checks, so they need the view to exist first.
 */
package com.pribebex.myfragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.project_afin.R;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.pribebex.activities.ConnectActivityAfin;
import com.pribebex.afn_utilities.PrefMgr;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ConnectFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ConnectFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConnectFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys used by newInstance to store the two strings and by onCreate to read them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Last progress value shown on the ring, from 0 to 100; it is kept between calls, so a status
     * that maps to no value leaves it unchanged.
     */
    private int progress = 0;
    private OnFragmentInteractionListener mListener;
    private View connectedLayout;
    private View notConnectedLayout;
    private View connectingLayout;
    private Button quickConnect;
    private Button cancelConnection;
    private ImageView actionSettings;
    private Button disConnectConnection;
    private TextView connectingText;
    private TextView downloadVolumeText;
    private TextView uploadVolumeText;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private Chronometer sessionTimeText;
    private TextView serverNameText, textTimeUnit, validityText, userId;
    /**
     * Created in onCreate from the host activity; connectionState and showConnectingLayout read
     * the saved connection state and server name from it.
     */
    public PrefMgr prefManager;
    private CircleProgress connectionProgress;
    private ImageView btnCancel, helpbtnCancel, infobtnCancel;


    public ConnectFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConnectFragment.
     */
    public static ConnectFragment newInstance(String param1, String param2) {
        ConnectFragment fragment = new ConnectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Built here rather than in the constructor because getActivity() only returns a host once
        // the fragment is attached.
        prefManager = new PrefMgr(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        // Caches every view and sets up the click handlers; the show methods and connectionState
        // assume this has already run.
        setEventListner(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails fast here, so mListener is always set
        // while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Each button is matched by reference against the cached fields, and getActivity() is cast
        // to ConnectActivityAfin, so the fragment only works inside that activity.
        if (v == cancelConnection) {
            ((ConnectActivityAfin) getActivity()).cancelConnection();
        } else if (v == disConnectConnection) {
            ((ConnectActivityAfin) getActivity()).disconenctConnection(false);
        } else if (v == quickConnect) {
            ((ConnectActivityAfin) getActivity()).serverListFragment.startQuickConnection();
        }
    }

    /**
     * Caches the three panels, the buttons, the traffic labels, the session chronometer and the
     * progress ring, and sets the ring's colours and "Connection " prefix. Only the three buttons
     * get this fragment as their click listener.
     */
    private void setEventListner(View view) {

        notConnectedLayout = view.findViewById(R.id.not_connected_layout);
        connectingLayout = view.findViewById(R.id.connecting_layout);
        connectedLayout = view.findViewById(R.id.connected_layout);
        quickConnect = view.findViewById(R.id.quick_connect);
        cancelConnection = view.findViewById(R.id.cancel_connection);
        disConnectConnection = view.findViewById(R.id.disconnect_connection);
        connectingText = view.findViewById(R.id.connecting_text);

        downloadVolumeText = view.findViewById(R.id.download_volume_text);
        uploadVolumeText = view.findViewById(R.id.upload_volume_text);
        downloadSpeedText = view.findViewById(R.id.download_speed_text);
        uploadSpeedText = view.findViewById(R.id.upload_speed_text);
        sessionTimeText = view.findViewById(R.id.session_time_text);
        connectionProgress = view.findViewById(R.id.connection_progress);
        connectionProgress.setFinishedColor(getResources().getColor(R.color.madeena_text_color));
        connectionProgress.setUnfinishedColor(getResources().getColor(R.color.expiry_view_text));
        connectionProgress.setPrefixText("Connection ");
        connectionProgress.setTextColor(getResources().getColor(R.color.white));
        serverNameText = view.findViewById(R.id.server_name_text);
        // Puts the server name view into the selected state, which a TextView needs before it will
        // scroll marquee text.
        serverNameText.setSelected(true);
        cancelConnection.setOnClickListener(this);
        disConnectConnection.setOnClickListener(this);
        quickConnect.setOnClickListener(this);


    }




    public void connectionState(VpnStatus.ConnectionStatus status) {
        // Status updates are ignored unless the saved state is CONNECTED or CONNECTING, so a late
        // callback after a cancel or disconnect leaves the panels alone.
        if (prefManager.getConnectionState() == ConnectActivityAfin.VPN_CONNECTION_STATE.CONNECTED || prefManager.getConnectionState() == ConnectActivityAfin.VPN_CONNECTION_STATE.CONNECTING) {
            // Status callbacks may arrive off the main thread, so all view changes are posted to
            // the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    OmLogger.logger.info("CheckStatus", "Status ===" + status);
                    OmLogger.logger.info("CheckStatus", "vpn current state ===" + VpnStatus.currentState);
                    // Each step of the VPN handshake maps to a fixed share of the ring, from 0 to
                    // 100 in steps of 15 and then 10 (CONNECTING 0, AUTH 45, ADD_ROUTES 90,
                    // CONNECTED 100); RECONNECTING and any unlisted state keep the previous value.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTING")) {
                        progress = 0;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("TCP_CONNECT")) {
                        progress = 15;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("WAIT")) {
                        progress = 30;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("AUTH")) {
                        progress = 45;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("GET_CONFIG")) {
                        progress = 60;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ASSIGN_IP")) {
                        progress = 75;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ADD_ROUTES")) {
                        progress = 90;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        progress = 100;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("RECONNECTING")) {
                    }

                    // For values below 100 the ring animates over 700 ms from its current value to
                    // the new one, e.g. from 45 to 60 on GET_CONFIG. At 100 the ring is not
                    // touched, because the CONNECTED branch below swaps to the connected panel
                    // instead.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && progress != 100) {
                        ObjectAnimator animation = ObjectAnimator.ofInt(connectionProgress, "progress", progress);
                        animation.setDuration(700);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.start();

                    } else if (progress != 100) {
                        connectionProgress.setProgress(progress);
                    }
                    // connectingText is null-checked here, unlike the views used by the show
                    // methods.
                    if (connectingText != null)
                        connectingText.setText("Sample VPN " + VpnStatus.currentState + "...");
                    OmLogger.logger.info("ConnectActivity", "Vpn status===" + VpnStatus.currentState);
                    // Every CONNECTED callback calls showconnectedLayout, which sets the
                    // chronometer base again, so repeated CONNECTED statuses restart the shown
                    // session time from zero.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        OmLogger.logger.info("ConnectActivity", "Changing to connected from status");
                        showconnectedLayout();
                    }
                }
            });
        }
    }

    /**
     * Resets the ring to 0 and shows the server name saved in PrefMgr, so a new attempt never
     * starts from the previous attempt's progress.
     */
    public void showConnectingLayout() {
        notConnectedLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.VISIBLE);
        serverNameText.setText(prefManager.getConnectionWithServer());
        progress = 0;
        connectionProgress.setProgress(progress);
    }

    /**
     * The session time counts from here.
     */
    public void showconnectedLayout() {
        notConnectedLayout.setVisibility(View.GONE);
        sessionTimeText.setBase(SystemClock.elapsedRealtime());
        connected();
    }

    /**
     * Stops the session chronometer and clears the server name; progress is reset later, when
     * showConnectingLayout runs.
     */
    public void showNotConnectedLayout() {
        connectingLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.GONE);
        notConnectedLayout.setVisibility(View.VISIBLE);
        sessionTimeText.stop();
        serverNameText.setText("");
    }

    /**
     * Starts the chronometer from whatever base was last set; showconnectedLayout sets the base
     * first, so a direct call keeps the old base.
     */
    public void connected() {
        connectingLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.VISIBLE);
        sessionTimeText.start();

    }
    /**
     * Each label changes only when both the view and its value are non-null, so callers may pass
     * null for a figure they do not want to update.
     */
    public void receiveTraffic(final String inTotal, final String outTotal, final String in, final String out) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (downloadVolumeText != null && inTotal != null) {
                    downloadVolumeText.setText(inTotal);
                }
                if (uploadVolumeText != null && outTotal != null) {
                    uploadVolumeText.setText(outTotal);
                }
                if (downloadSpeedText != null && in != null) {
                    downloadSpeedText.setText(in);
                }
                if (uploadSpeedText != null && out != null) {
                    uploadSpeedText.setText(out);
                }

            }
        });
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callbacks a host must implement to be attached; the clicks in onClick go to
         * ConnectActivityAfin methods directly, not through this interface.
         */
        void conenctionFragmentCancelConnection();

        void conenctionFragmentDisconnectConnection();
    }
}
