/*
 * Shows user devices in a RecyclerView, one device_row layout per device, with host name, type,
 * OS, client version, last login, a sync status icon and its report time. The whole list is
 * replaced through setDeviceList. Each bind reads the device at its position and passes both time
 * strings through getTime.
 */
package com.dalrenex.triofox.deviceInfo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrenex.triofox.Common;
import com.dalrenex.triofox.R;
import com.dalrenex.triofox.UserDevice;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DeviceViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 before the first list arrives. setDeviceList stores
     * the caller's list reference, not a copy.
     */
    private List<UserDevice> userDevices = new ArrayList<>();
    /**
     * Used only by getTime when converting times.
     */
    private Context context;
    private static final String TAG = DevicesAdapter.class.getSimpleName();

    public DevicesAdapter(Context context) {
        this.context = context;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_row, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        UserDevice userDevice = userDevices.get(position);
        holder.hostName.setText(userDevice.getHostName());
        holder.clientType.setText(userDevice.getDeviceType());
        holder.os.setText(userDevice.getOsVersion());
        holder.clientVersion.setText(userDevice.getClientVersion());
        String loginTime = userDevice.getLastLogin();
        loginTime = getTime(loginTime);
        holder.lastLoginTime.setText(loginTime);
        // getIcon returns a drawable resource id, which setImageResource loads into the status
        // image.
        holder.syncStatus.setImageResource(userDevice.getSyncStatus().getIcon());
        Log.d(TAG, "onBindViewHolder: sync status" + userDevice.getSyncStatus().getIcon());
        String reportTime = userDevice.getLastReport();
        reportTime = getTime(reportTime);
        holder.syncStatusReportTime.setText(reportTime);
    }

    /**
     * Replaces the whole list and redraws every row. A null list is tolerated, because
     * getItemCount then reports 0 rows.
     */
    public void setDeviceList(List<UserDevice> devices) {
        this.userDevices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return userDevices == null ? 0 : userDevices.size();
    }

    /**
     * Passes the string through Common.utcToLocal with the adapter's context. If that throws
     * ParseException, the trace is printed and the raw string is shown unchanged.
     */
    private String getTime(String timeString) {
        try {
            timeString = Common.utcToLocal(timeString, context);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeString;
    }


    /**
     * Holds the views of one device_row, looked up once so that binding does not search the layout
     * again. The report time goes into the view with id statusReportTime.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView hostName;
        public TextView clientTypeTitle;
        public TextView clientType;
        public TextView osTitle;
        public TextView os;
        public TextView clientVersion;
        public TextView lastLoginTime;
        public ImageView syncStatus;
        public TextView syncStatusReportTime;
        public TextView ipAddress;
        public TextView tokenExpirationTime;

        public DeviceViewHolder(View v) {
            super(v);
            hostName = v.findViewById(R.id.hostName);
            clientTypeTitle = v.findViewById(R.id.clientTypeTitle);
            clientType = v.findViewById(R.id.clientType);
            osTitle = v.findViewById(R.id.osTitle);
            os = v.findViewById(R.id.os);
            clientVersion = v.findViewById(R.id.clientVersion);
            lastLoginTime = v.findViewById(R.id.lastLoginTime);
            syncStatus = v.findViewById(R.id.syncStatus);
            syncStatusReportTime = v.findViewById(R.id.statusReportTime);
            ipAddress = v.findViewById(R.id.ipAddress);
            tokenExpirationTime = v.findViewById(R.id.tokenExpirationTime);
        }
    }
}
