/*
 * Holds the device list for the devices screen and loads it lazily. The first getDevices call
 * creates the LiveData and starts one GetUserDevicesTask through TaskRunner for the stored
 * UserGuid setting; the task's result later becomes the LiveData value.
 */
package com.dalrenex.triofox.deviceInfo;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalrenex.client.WcfClientLibStorage;
import com.dalrenex.triofox.GetUserDevicesTask;
import com.dalrenex.triofox.GladSettings;
import com.dalrenex.triofox.MainApplication;
import com.dalrenex.triofox.TaskRunner;
import com.dalrenex.triofox.UserDevice;
import com.dalrenex.triofox.UserDevicesResult;

import java.util.List;

public class DevicesViewModel extends AndroidViewModel {
    private static final String TAG = AndroidViewModel.class.getSimpleName();
    private MutableLiveData<List<UserDevice>> devices;
    private TaskRunner taskRunner = new TaskRunner();
    private WcfClientLibStorage client;

    public DevicesViewModel(Application application) {
        super(application);
        client = ((MainApplication) application).getClient();
    }

    public LiveData<List<UserDevice>> getDevices() {
        // Later calls return the same LiveData without loading again, so the list is fetched once
        // per ViewModel.
        if(devices == null) {
            devices = new MutableLiveData<>();
            loadDevices();
        }
        return devices;
    }

    private void loadDevices() {
        String userGuid = getUserGuid();
        // The callback sets whatever list the result carries; until it runs, observers see no
        // value.
        taskRunner.executeAsync(new GetUserDevicesTask(client, userGuid), (UserDevicesResult result) -> {
            devices.setValue(result.getUserDevices());
        });
    }

    private String getUserGuid() {
        GladSettings gladSession = new GladSettings();
        // The settings handle is closed right after this single read.
        String userGuid = gladSession.GetSetting("UserGuid");
        gladSession.Close();
        return userGuid;
    }
}
