/*
 * Shows the user's devices. onCreateView builds a vertical RecyclerView with dividers and a
 * DevicesAdapter. onActivityCreated then connects the adapter to a DevicesViewModel and pushes its
 * device list into the adapter each time the list changes.
 */
package com.dalrenex.triofox.deviceInfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrenex.client.WcfClientLibStorage;
import com.dalrenex.triofox.MainApplication;
import com.dalrenex.triofox.R;

public class DevicesFragment extends Fragment {
    private DevicesViewModel viewModel;
    private DevicesAdapter devicesAdapter;
    private RecyclerView deviceRV;
    public static DevicesFragment newInstance() {
        return new DevicesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.devices_fragment, container, false);
        deviceRV = v.findViewById(R.id.devices);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        deviceRV.setLayoutManager(linearLayoutManager);
        deviceRV.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Created here, before onActivityCreated runs, so the observer registered there has an
        // adapter to feed.
        devicesAdapter = new DevicesAdapter(getActivity());
        deviceRV.setAdapter(devicesAdapter);

        MainApplication application = (MainApplication) getActivity().getApplication();

        return v;
    }

    private void setDeviceInfo(WcfClientLibStorage client, String sessionId) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProvider scoped to this fragment returns the same DevicesViewModel across
        // configuration changes, so the list is fetched once rather than on each recreation.
        viewModel = new ViewModelProvider(this).get(DevicesViewModel.class);
        // With the fragment as lifecycle owner, updates arrive only while it is started and stop
        // when it is destroyed.
        viewModel.getDevices().observe(this, devices -> {
            devicesAdapter.setDeviceList(devices);
        });
    }


}
