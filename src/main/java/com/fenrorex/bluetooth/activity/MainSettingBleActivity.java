/*
 * Shows the Bluetooth settings screen, reached through the router path on the class, and acts as
 * the view for a BlePersenter that does the Bluetooth work. initData binds the views, builds the
 * presenter from the launch intent and copies its state (enabled, security mode, adapter name)
 * into the toggles and the name row before any listener is attached. After that, toggle changes
 * and clicks are passed on to the presenter. The presenter calls back through the
 * BleContract.IBleView methods to show or hide the loading spinner, the bound-device title and the
 * detection toggle, and to fetch the two RecyclerViews it fills. Unpairing is chosen in
 * MatchesBleDeviceActivity, and its result comes back through onActivityResult.
 */
package com.fenrorex.bluetooth.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.fenrorex.bluetooth.R;
import com.fenrorex.bridge.chatandintercom.DialogueArouterService;
import com.fenrorex.common.view.CenterDialog;
import com.fenrorex.common.view.DialogHelper;

@Route(path = "/bluetooth/main")
public class MainSettingBleActivity extends BasicBleActivity<BlePersenter> implements CompoundButton.OnCheckedChangeListener, BleContract.IBleView, View.OnClickListener{

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Request code 0x100 (256); onActivityResult handles a result only when it carries this code
     * together with RESULT_OK.
     */
    public static final int REQUEST_MATCHES_DEVICE_INFO = 0x100;
    private RecyclerView mBindRecycle;
    private RecyclerView mRcContetn;
    private CheckBox mBleToggle;
    private CheckBox mDetectionToggle;
    private LinearLayout mLlDeviceName;
    private TextView mTvDeviceName;
    private LinearLayout mLlSearchDeivce;
    private LinearLayout mLlNormalTitle;
    private ImageView mIvSearchDevice;
    private ProgressBar mProgressBar;
    private LinearLayout linear_left;
    private TextView tv_title;
    private LinearLayout linear_bind_title;

    @Override
    public int initContextView(Bundle savedInstanceState) {
        return R.layout.activity_ble;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        tv_title = findViewById(R.id.tv_title);
        mBindRecycle = findViewById(R.id.recycle_bind);
        mRcContetn = findViewById(R.id.rc_content);
        mBleToggle = findViewById(R.id.cb_ble_toggle);
        mDetectionToggle = findViewById(R.id.cb_dispark_detection_toggle);
        mLlDeviceName = findViewById(R.id.ll_device_name);
        mLlDeviceName.setOnClickListener(this);
        mTvDeviceName = findViewById(R.id.tv_device_name);
        mLlSearchDeivce = findViewById(R.id.ll_search_device);
        mLlSearchDeivce.setOnClickListener(this);
        mIvSearchDevice = findViewById(R.id.iv_search_device);
        mProgressBar = findViewById(R.id.pb_progress);
        linear_left = findViewById(R.id.linear_left);
        linear_left.setOnClickListener(this);

        linear_bind_title = findViewById(R.id.linear_bind_title);
        mLlNormalTitle = findViewById(R.id.linear_normal_title);

        tv_title.setText(getString(R.string.bt_item_bt));

        // The presenter must exist before any call below, and it is given the launch intent before
        // any of its state is read.
        mPresenter = new BlePersenter(this);
        mPresenter.initData(getIntent());
        // Initial checked states are set before initListener runs, so these setChecked calls never
        // reach onCheckedChanged and never enable or disable Bluetooth.
        mBleToggle.setChecked(mPresenter.isBlueEnable());
        // The detection toggle mirrors the presenter's security mode. With Bluetooth off, the list
        // titles are also hidden.
        mDetectionToggle.setChecked(mPresenter.isSecurityMode());
        if(!mBleToggle.isChecked()){
            mLlNormalTitle.setVisibility(View.GONE);
            linear_bind_title.setVisibility(View.GONE);
        }
        mTvDeviceName.setText(mPresenter.getBluetoothName());
        // The name is drawn in the primary colour while Bluetooth is on and in the secondary
        // colour while it is off; onCheckedChanged switches between the same two colours.
        if(mPresenter.isBlueEnable()){
            mTvDeviceName.setTextColor(getResources().getColor(R.color.lang_select_item_name_color));
        }else{
            mTvDeviceName.setTextColor(getResources().getColor(R.color.lang_select_item_second_name_color));
        }
        initListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the presenter refreshes bound devices each time the screen
        // becomes visible again, including on return from another activity.
        mPresenter.notifyBindDevice();
    }

    private void initListener() {
        mBleToggle.setOnCheckedChangeListener(this);
        mDetectionToggle.setOnCheckedChangeListener(this);
        mIvSearchDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presenter data is cleared before a new scan starts; the search row in onClick
                // runs the same pair of calls.
                mPresenter.cleanData();
                mPresenter.scanDevice();
            }
        });
    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void launchActivity(Intent intent) {

    }

    @Override
    public void killMyself() {

    }

    @Override
    public void showLoading() {
        // showLoading and hideLoading swap the search icon and the progress bar, so the spinner
        // takes the icon's place while loading.
        mIvSearchDevice.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mIvSearchDevice.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.linear_left){
            finish();
        }else if(v.getId() == R.id.ll_device_name){
            // Renaming is only offered while Bluetooth is on; taps on the name row with it off do
            // nothing.
            if(mPresenter.isBlueEnable()) {
                showEditDialog();
            }
        }else if(v.getId() == R.id.ll_search_device){
            mPresenter.cleanData();
            mPresenter.scanDevice();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.getId() == R.id.cb_ble_toggle){
            // Turning Bluetooth on shows the list, the search row and the normal title; the
            // bound-device title is left for the presenter to show through showBindDevice.
            if(isChecked) {
                Log.d(TAG, "ble open: --->");
                mRcContetn.setVisibility(View.VISIBLE);
                mLlSearchDeivce.setVisibility(View.VISIBLE);
                mLlNormalTitle.setVisibility(View.VISIBLE);
                mPresenter.enableBluetooth();
                mTvDeviceName.setTextColor(getResources().getColor(R.color.lang_select_item_name_color));
            }else{
                Log.d(TAG, "ble close: --->");
                mPresenter.disableBluetooth();
                mRcContetn.setVisibility(View.GONE);
                mLlSearchDeivce.setVisibility(View.GONE);
                mLlNormalTitle.setVisibility(View.GONE);
                linear_bind_title.setVisibility(View.GONE);
                mPresenter.cleanData();
                // If the detection toggle was checked, unchecking it here fires this listener
                // again for that toggle, so closeDiscoverableTimeout is also called on the
                // presenter.
                mDetectionToggle.setChecked(false);
                mTvDeviceName.setTextColor(getResources().getColor(R.color.lang_select_item_second_name_color));
            }
        }else if(buttonView.getId() == R.id.cb_dispark_detection_toggle){
            if(isChecked) {
                Log.d(TAG, "detection open: --->");
                // 300 is passed unchanged to the presenter as the discoverable timeout.
                mPresenter.setDiscoverableTimeout(300);
            }else{
                mPresenter.closeDiscoverableTimeout();
                Log.d(TAG, "detection close: --->");
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_MATCHES_DEVICE_INFO){
            Log.d(TAG, "onActivityResult: 取消匹配--->");
            // The detail screen puts the chosen device under the BLEDEVICE extra.
            BluetoothDevice bledevice = data.getParcelableExtra("BLEDEVICE");
            // Only when removeBond returns true is the device dropped from the list and the view
            // refreshed; otherwise a failure toast is shown and the list is left as it is.
            if (mPresenter.removeBond(bledevice)) {
                mPresenter.removeBondDeviceAndRefresh(bledevice);
            } else {
                Toast.makeText(MainSettingBleActivity.this, getString(R.string.unbind_bt_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void setDetectionToggle(final boolean check) {
        // The null check skips calls that arrive before initData has bound the toggle; when the
        // state actually changes, setChecked also fires onCheckedChanged and so the presenter's
        // discoverable calls.
        if(mDetectionToggle != null){
            mDetectionToggle.setChecked(check);
        }
    }

    private void showEditDialog() {
        String bluetoothName = mPresenter.getBluetoothName();
        // The dialog prompt is the bt_rename format string filled with the current adapter name.
        String value = String.format(getString(R.string.bt_rename), bluetoothName);
        DialogHelper dialogHelper = new DialogHelper(this);
        CenterDialog conectionDialog = dialogHelper.createEditDialog(new CenterDialog.onCenterItemClickListener() {

            @Override
            public void OnCenterItemClick(CenterDialog dialog, View view) {
                if (view.getId() == R.id.tv_delete_ok) {
                    EditText editText = dialog.getContentView().findViewById(R.id.wifi_conn_pwd);
                    String message = editText.getText().toString();
                    // Empty names and names over 30 characters return early with a toast and leave
                    // the dialog open; for example, a 31-character name is rejected and a
                    // 30-character one is accepted.
                    if (TextUtils.isEmpty(message)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.bt_name_empty), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (message.length() > 30) {
                        Toast.makeText(getApplicationContext(), getString(R.string.bt_name_toolength), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The presenter applies the new name, and the row text is set straight from
                    // the input rather than read back from the presenter.
                    mPresenter.editName(message);
                    mTvDeviceName.setText(message);
                    dialog.cancel();
                } else if (view.getId() == R.id.tv_cancel) {
                    dialog.cancel();
                } else if (view.getId() == R.id.img_cancel) {
                    EditText editText = dialog.getContentView().findViewById(R.id.wifi_conn_pwd);
                    // The clear icon only empties the field; the dialog stays open.
                    editText.setText(null);
                }
            }
        }, value);
        EditText editText = conectionDialog.getContentView().findViewById(R.id.wifi_conn_pwd);
        editText.setText(bluetoothName);
        // Puts the caret after the prefilled name; for a five-letter name it sits at index 5.
        editText.setSelection(bluetoothName.length());
        conectionDialog.show();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return mRcContetn;
    }

    @Override
    public RecyclerView getBindRecycleView() {
        return mBindRecycle;
    }

    @Override
    public void showBindDevice() {
        linear_bind_title.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBindDevie() {
        linear_bind_title.setVisibility(View.GONE);
    }

    private boolean isJump = false;
    private void showConvDialog() {

        DialogHelper dialogHelper = new DialogHelper(this);
        CenterDialog conectionDialog = dialogHelper.createConvExitDialog(new CenterDialog.onCenterItemClickListener() {

            @Override
            public void OnCenterItemClick(CenterDialog dialog, View view) {
                if (view.getId() == R.id.tv_delete_ok) {
                    // Confirming opens the dialogue screen through the router service; either
                    // button closes the dialog, and isJump is reset on every click inside it.
                    DialogueArouterService.jumpDialogue();
                    dialog.cancel();
                } else if (view.getId() == R.id.tv_cancel) {
                    dialog.cancel();
                }
                isJump = false;
            }
        }, getString(R.string.common_jump_conv));
        conectionDialog.show();
    }
}
