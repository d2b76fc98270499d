/*
 * Presenter for the Bluetooth settings screen, working through the default BluetoothAdapter: it
 * lists nearby unpaired devices and already paired devices in two RecyclerViews, pairs on tap, and
 * switches the adapter's power, name and discoverability. A BroadcastReceiver registered in the
 * constructor feeds discovery and bond events back into the two lists, datas and bindDatas, which
 * their BleAdapters hold as the same objects, so edits are made in place and end with
 * notifyDataSetChanged. The receiver reads datas and mBleAdapter, which only initData creates, and
 * onDestroy unregisters it. Hidden adapter and device methods such as createBond, removeBond and
 * setScanMode are reached by reflection, and their failures are only logged.
 */
package com.fenrorex.bluetooth.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;

import com.fenrorex.bluetooth.adapter.BleAdapter;
import com.fenrorex.bluetooth.db.MacthDBHelper;
import com.fenrorex.bluetooth.entity.BleDataBean;
import com.fenrorex.bluetooth.entity.MatchBTEntity;
import com.fenrorex.bluetooth.view.MyDiverItemDecoration;
import com.fenrorex.logger.Logger;
import com.fenrorex.universal.mvp.BasePresenter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BlePersenter extends BasePresenter<BleContract.IBleModle,BleContract.IBleView> {
    /**
     * Unpaired devices found by discovery, backing mBleAdapter; each row is created with type 2.
     */
    private List<BleDataBean> datas;
    /**
     * Paired devices backing mBindAdapter, rebuilt from getBondedDevices with type 1.
     */
    private List<BleDataBean> bindDatas;
    private BleAdapter mBleAdapter;
    private BleAdapter mBindAdapter;
    private final BluetoothAdapter mDefaultAdapter;
    private List<BluetoothDevice> mBondedDevicesList;//已经配对的
    private int mMatchedDeivces;//已经配对设备个数
    private boolean mIsBondBonding;//是否配对中
    private int mCurrentClickPosition;

    /**
     * The receiver is registered at once on the view's context, so the view must already return a
     * context here and broadcasts can arrive before initData has built the lists.
     */
    public BlePersenter(BleContract.IBleView view){
        mView = view;
        mModel = new BleModel();
        mDefaultAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        mView.getContext().registerReceiver(mReceiver,filter);
    }
    /**
     * Builds both lists and adapters, wires the clicks (a paired row opens
     * MatchesBleDeviceActivity for a result, an unpaired row starts pairing) and sets up both
     * RecyclerViews; a scan starts here only if Bluetooth is already on, otherwise it waits for
     * the STATE_ON broadcast.
     */
    public void initData(Intent intent){
        datas = new ArrayList<>();
        mBleAdapter = new BleAdapter(mView.getContext(),datas);

        bindDatas = new ArrayList<>();
        mBindAdapter = new BleAdapter(mView.getContext(),bindDatas);
        mBindAdapter.setOnItemClickListener(new BleAdapter.OnItemClickListener() {
            @Override
            public void onConnect(BluetoothDevice bleDevice,int position) {

            }

            @Override
            public void onMatchesDevice(BluetoothDevice bleDevice) {
                Logger.i("onMatchesDevice: ----->");
                Intent intent = new Intent(mView.getContext(), MatchesBleDeviceActivity.class);
                intent.putExtra("BLEDEVICE", bleDevice);
                // The request code identifies the result returned from MatchesBleDeviceActivity.
                mView.getActivity().startActivityForResult(intent, MainSettingBleActivity.REQUEST_MATCHES_DEVICE_INFO);
            }
        });

        mBleAdapter.setOnItemClickListener(new BleAdapter.OnItemClickListener() {
            @Override
            public void onConnect(BluetoothDevice bleDevice,int position) {
                Logger.d("onConnect: ----->");
                // mIsBondBonding is set by the receiver while a bond is in progress, so taps are
                // ignored until it reports BONDED or NONE.
                if (!mIsBondBonding) {
                    createBond(bleDevice, position);
                }
            }

            @Override
            public void onMatchesDevice(BluetoothDevice bleDevice) {

            }
        });

        // Both RecyclerViews get the same vertical layout, divider and fixed size, with nested
        // scrolling turned off.
        mView.getRecyclerView().setLayoutManager(new LinearLayoutManager(mView.getActivity()));
        mView.getRecyclerView().addItemDecoration(new MyDiverItemDecoration(mView.getActivity(), LinearLayoutManager.VERTICAL));
        mView.getRecyclerView().setHasFixedSize(true);
        mView.getRecyclerView().setNestedScrollingEnabled(false);
        mView.getRecyclerView().setAdapter(mBleAdapter);

        mView.getBindRecycleView().setLayoutManager(new LinearLayoutManager(mView.getActivity()));
        mView.getBindRecycleView().addItemDecoration(new MyDiverItemDecoration(mView.getActivity(), LinearLayoutManager.VERTICAL));
        mView.getBindRecycleView().setHasFixedSize(true);
        mView.getBindRecycleView().setNestedScrollingEnabled(false);
        mView.getBindRecycleView().setAdapter(mBindAdapter);

        if (mDefaultAdapter.isEnabled()) {
            scanDevice();
        }
    }

    /**
     * Deletes the device's stored match record, then recounts bonded devices leaving this one out
     * in case the adapter still reports it as bonded; for example 3 bonded devices including it
     * give mMatchedDeivces 2. Only its row is dropped from bindDatas, with no full rebuild.
     */
    public void removeBondDeviceAndRefresh(BluetoothDevice device){
        if (device==null)return;
        MatchBTEntity mBTEntity =  MacthDBHelper.getInstance(mView.getActivity())
                .getMatchBTEntity(device.getAddress());
        if(mBTEntity!=null) {
            MacthDBHelper.getInstance(mView.getActivity()).delete(mBTEntity);
        }

        Set<BluetoothDevice> bondedDevices = mDefaultAdapter.getBondedDevices();
        mMatchedDeivces = bondedDevices.size();
        mBondedDevicesList = new ArrayList<>(bondedDevices);
        if(mBondedDevicesList.contains(device)) {
            mBondedDevicesList.remove(device);
            mMatchedDeivces--;
        }

        removeDeviceFromList(device, bindDatas);
        notifyBindDevice();
    }
    /**
     * The paired section is shown only when bindDatas has at least one row; a null or empty list
     * hides it. mBindAdapter is null until initData runs.
     */
    public void notifyBindDevice(){
        if (bindDatas != null && bindDatas.size() > 0) {
            mView.showBindDevice();
        }else{
            mView.hideBindDevie();
        }
        if (mBindAdapter != null) {
            mBindAdapter.notifyDataSetChanged();
        }
    }

    //初始化 已经配对的蓝牙设备
    private void getBondDeviceAndRefresh(){

        Set<BluetoothDevice> bondedDevices = mDefaultAdapter.getBondedDevices();
        // Copying the set into a list lets the presenter edit it without touching the set the
        // adapter returned.
        mBondedDevicesList = new ArrayList<>(bondedDevices);
        mMatchedDeivces = mBondedDevicesList.size();

        refreshBondList();
    }

    /**
     * bindDatas is cleared in place rather than replaced because mBindAdapter holds this same list
     * object; a new list is made only when it is null, which is before initData.
     */
    private void refreshBondList(){
        if(bindDatas!=null) {
            bindDatas.clear();
        }else{
            bindDatas = new ArrayList<>();
        }

        if (mBondedDevicesList != null && mBondedDevicesList.size() > 0){
            for (BluetoothDevice btdevice : mBondedDevicesList) {
                BleDataBean bbdb = new BleDataBean(1, btdevice);
                bindDatas.add(bbdb);
            }
        }
        notifyBindDevice();
    }

    //配对
    private void createBond(BluetoothDevice bleDevice,int position){
        mDefaultAdapter.cancelDiscovery();
        BluetoothDevice bdevice = mDefaultAdapter
                .getRemoteDevice(bleDevice.getAddress());
        if (bdevice.getBondState() == BluetoothDevice.BOND_NONE) {
            Logger.i("bluetooth createBond: 正在配对--->");
            mCurrentClickPosition = position;
            try {
                Method creMethod =
                        BluetoothDevice.class
                                .getMethod("createBond");
                creMethod.invoke(bdevice);
            } catch (Exception e) {
                Logger.i("bluetooth createBond: 配对失败--->");
                e.printStackTrace();
            }
        }else{
            Logger.i("bluetooth createBond: 已经配对--->");
        }
    }

    // 取消配对
    public boolean removeBond(BluetoothDevice bleDevice) {
        boolean returnValue = false;

        try {
            BluetoothDevice bdevice = mDefaultAdapter.getRemoteDevice(bleDevice.getAddress());
            Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
            returnValue = (Boolean) removeBondMethod.invoke(bdevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public void editName(String name) {
        mDefaultAdapter.setName(name);
    }

    //清除缓存数据
    public void cleanData(){
        if (datas != null) {
            datas.clear();
        }
        if (mBondedDevicesList != null) {
            mBondedDevicesList.clear();
        }
        if (bindDatas != null) {
            bindDatas.clear();
        }
        if (mBleAdapter != null) {
            mBleAdapter.notifyDataSetChanged();
        }
        if (mBindAdapter != null) {
            mBindAdapter.notifyDataSetChanged();
        }
    }

    public void enableBluetooth(){
        if (mDefaultAdapter != null) {
            mDefaultAdapter.enable();
        }
    }

    public void disableBluetooth(){
        if(mDefaultAdapter != null){
            mDefaultAdapter.disable();
        }
    }

    public boolean isBlueEnable(){
        return mDefaultAdapter.isEnabled();
    }

    public String getBluetoothName(){
        return mDefaultAdapter.getName();
    }

    /**
     * True only in the connectable and discoverable mode; connectable-only or no scan mode gives
     * false.
     */
    public boolean isSecurityMode() {
        return mDefaultAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    /**
     * Sets the hidden discoverable timeout and then the scan mode to connectable and discoverable,
     * passing time unchanged to both; if the second call fails, the first may already have taken
     * effect, and either failure is only logged.
     */
    public void setDiscoverableTimeout(int time) {

        try {
            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);
            Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
            setScanMode.setAccessible(true);
            setDiscoverableTimeout.invoke(mDefaultAdapter, time);
            setScanMode.invoke(mDefaultAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //关闭蓝牙可被发现模式，只保留可连接
    public void closeDiscoverableTimeout(){

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        try {

            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);

            setDiscoverableTimeout.setAccessible(true);

            Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);

            setScanMode.setAccessible(true);

            setDiscoverableTimeout.invoke(adapter, 1);

            setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scanDevice(){//默认不过滤已经配对的设备，自己手动过滤
        // The paired list is refreshed first, then any running discovery is cancelled so
        // startDiscovery always begins a fresh scan; found devices come back through ACTION_FOUND.
        getBondDeviceAndRefresh();

        if(mDefaultAdapter.isDiscovering()){
            mDefaultAdapter.cancelDiscovery();
        }
        mDefaultAdapter.startDiscovery();
    }

    /**
     * Runs when a device reaches BONDED: its row leaves the discovery list by address, and
     * bindDatas is rebuilt from the current bonded set.
     */
    private void updatebondDevicesState(BluetoothDevice bleDevice){

        if (bleDevice != null){
            //配对完成后，将从搜索中移除，并加入已经配对列表
            removeDeviceFromList(bleDevice, datas);
            mBleAdapter.notifyDataSetChanged();

            if(null!=bindDatas){
                bindDatas.clear();
            }
            //已经配对的设备
            Set<BluetoothDevice> bondedDevices = mDefaultAdapter.getBondedDevices();
            ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>(bondedDevices);

            for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                //可能还是会包含bleDevice
                BleDataBean bleDataBean = new BleDataBean(1, bluetoothDevice);
                if(bindDatas !=null){
                    bindDatas.add(bleDataBean);
                }else{
                    bindDatas = new ArrayList<>();
                    bindDatas.add(bleDataBean);
                }
            }
            notifyBindDevice();
        }
    }

    /**
     * Removes at most the first row whose device address equals the given one, compared
     * case-sensitively unlike the receiver's checks; rows with a null device or address are
     * skipped, a null or empty list is left alone, and the iterator's remove avoids a
     * ConcurrentModificationException.
     */
    private void removeDeviceFromList(BluetoothDevice bleDevice,List<BleDataBean> datas){
        if(bleDevice==null || datas==null || datas.size()<=0)return;
        for (Iterator<BleDataBean> iterator = datas.iterator(); iterator.hasNext(); ) {
            BleDataBean bleDataBean = iterator.next();
            if(bleDataBean.getBleDevice()!=null
                    && bleDataBean.getBleDevice().getAddress()!=null
                    && bleDataBean.getBleDevice().getAddress().equals(bleDevice.getAddress())){
                iterator.remove();
                break;
            }
        }
    }

    /**
     * One receiver handles all five registered actions; EXTRA_DEVICE is read for each, but only
     * the device actions carry it, so bleDevice is used only in those branches.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice bleDevice = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            Logger.i("bluetooth recerver action " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {// 有未配对设备被发现
                Logger.i("bluetooth found: " + bleDevice.getName()
                        +" bondstate: "+bleDevice.getBondState());
                // Already bonded devices stay out of the discovery list because the paired list
                // shows them.
                if (bleDevice == null || bleDevice.getBondState() == BluetoothDevice.BOND_BONDED) return;
                // A device reported again, in this scan or an earlier one, keeps its one row.
                for (BleDataBean data : datas) {
                    if (data.getBleDevice().getAddress().equalsIgnoreCase(bleDevice.getAddress())) return;
                }
                BleDataBean bleDataBean = new BleDataBean(2, bleDevice);
                datas.add(bleDataBean);
                mBleAdapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
                    .equals(action)) {
                Logger.i("bluetooth discovery started: 开始搜索--->");
                // The loading indicator follows the discovery lifecycle: shown when a scan starts,
                // hidden when it finishes.
                mView.showLoading();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                Logger.i("bluetooth discovery finished: 搜索结束--->");
                mView.hideLoading();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {//配对状态改变
                Logger.i("bluetooth bond state changed: ");
                if(null!=mDefaultAdapter && mDefaultAdapter.isDiscovering()){
                    mDefaultAdapter.cancelDiscovery();
                }

                // Each bond state stores its own code on the matching discovery row (10 bonding,
                // 11 bonded, 12 none) and sets or clears mIsBondBonding, which gates new pairing
                // taps.
                if (bleDevice.getBondState() == BluetoothDevice.BOND_BONDING) {//正在配对
                    Logger.i("bluetooth bond bonding: ");
                    mIsBondBonding = true;//记录配对中，防止重复发起配对

                    updateBindState(bleDevice.getAddress(),10);
                }else if (bleDevice.getBondState() == BluetoothDevice.BOND_BONDED) {//完成配对
                    Logger.i("bluetooth bond bonded: ");
                    mIsBondBonding = false;
                    updateBindState(bleDevice.getAddress(),11);
                    // After bonding, the device moves from the discovery rows into the paired
                    // list.
                    updatebondDevicesState(bleDevice);
                } else if (bleDevice.getBondState() == BluetoothDevice.BOND_NONE) {//取消配对
                    Logger.i("bluetooth bond none: ");
                    mIsBondBonding = false;
                    updateBindState(bleDevice.getAddress(),12);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {//BLE打开的状态，10=off，12=on
                // Only STATE_ON does anything: a new scan and the detection toggle switched on;
                // other states, including the default 0 when the extra is absent, leave the lists
                // as they are.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Logger.i("bluetooth action state change: "+blueState);
                if(blueState ==BluetoothAdapter.STATE_ON){
                    scanDevice();
                    mView.setDetectionToggle(true);
                }
            }
        }
    };

    /**
     * Sets the state on every discovery row whose address matches ignoring case, then redraws the
     * whole list; an address with no row changes nothing.
     */
    private void updateBindState(String address,int state){
        for (BleDataBean data : datas) {
            if(data.getBleDevice().getAddress().equalsIgnoreCase(address)){
                data.setState(state);
            }
        }
        mBleAdapter.notifyDataSetChanged();
    }

    /**
     * Unregisters the receiver through the activity and drops model and view; later calls that use
     * mView cannot work after this.
     */
    public void onDestroy() {
        mView.getActivity().unregisterReceiver(mReceiver);
        if (mModel != null)
            mModel.onDestroy();
        mModel=null;
        mView=null;
    }
}
