/*
 * Shows one paired Bluetooth device, passed in the BLEDEVICE extra, and lets the user give it a
 * local alias or ask the caller to unpair it. The displayed name prefers the alias that
 * MacthDBHelper stores under the device's MAC address and falls back to the name the device
 * reports. Renaming goes through an edit dialog whose confirm button calls updateName, which
 * writes the alias to the database. The unpair row returns the device to the caller with
 * RESULT_OK, and the back row finishes without setting a result.
 */
package com.fenrorex.bluetooth.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrorex.bluetooth.R;
import com.fenrorex.bluetooth.db.MacthDBHelper;
import com.fenrorex.bluetooth.entity.MatchBTEntity;
import com.fenrorex.common.view.CenterDialog;
import com.fenrorex.common.view.DialogHelper;

public class MatchesBleDeviceActivity extends BasicBleActivity implements View.OnClickListener {

    private LinearLayout mDeviceRename;
    private TextView mDeviceName;
    private BluetoothDevice mBledevice;
    private TextView mDisMatches;
    private TextView tv_title;

    @Override
    public int initContextView(Bundle savedInstanceState) {
        return R.layout.activity_matches_ble_device;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        initData();
    }

    public void initData() {
        mDeviceRename = findViewById(R.id.ll_device_rename);
        mDeviceName = findViewById(R.id.tv_device_name);
        mDisMatches = findViewById(R.id.tv_cancle_matches);

        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.match_bt));

        findViewById(R.id.linear_left).setOnClickListener(this);

        // A missing extra leaves mBledevice null; the name then keeps the layout's default text,
        // and onClick ignores the rename row.
        mBledevice = getIntent().getParcelableExtra("BLEDEVICE");
        if (mBledevice != null) {
            MatchBTEntity matchBTEntity = MacthDBHelper.getInstance(this).getMatchBTEntity(mBledevice.getAddress());
            // An alias row with an empty name counts as no alias, so the device's own name is
            // shown instead.
            if (matchBTEntity != null && !TextUtils.isEmpty(matchBTEntity.getName())) {
                mDeviceName.setText(matchBTEntity.getName());
            } else {
                mDeviceName.setText(mBledevice.getName());
            }

        }

        initListener();
    }

    private void initListener() {
        mDeviceRename.setOnClickListener(this);
        mDisMatches.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ll_device_rename){
            // Without the device extra there is nothing to rename.
            if (mBledevice != null) {
                showEditDialog();
            }
        }else if(v.getId() == R.id.tv_cancle_matches){
            // The device goes back under the BLEDEVICE key, which MainSettingBleActivity reads in
            // onActivityResult to remove the bond.
            Intent intent = new Intent();
            intent.putExtra("BLEDEVICE", mBledevice);
            setResult(RESULT_OK, intent);
            finish();
        }else if(v.getId() == R.id.linear_left){
            // Finishing without setResult returns RESULT_CANCELED, so the caller's
            // onActivityResult ignores it.
            finish();
        }
    }

    private void showEditDialog() {
        String bluetoothName = "";
        // The alias is read again from the database each time, so a rename saved earlier on this
        // screen is what the field starts with.
        MatchBTEntity matchBTEntity = MacthDBHelper.getInstance(this).getMatchBTEntity(mBledevice.getAddress());
        if (matchBTEntity != null && !TextUtils.isEmpty(matchBTEntity.getName())) {
            bluetoothName = matchBTEntity.getName();
        }
        // An empty string means no usable alias was found, so the name the device reports is used
        // instead, when it reports one.
        if(bluetoothName.equals("") && mBledevice.getName() != null){
            bluetoothName = mBledevice.getName();
        }
        DialogHelper dialogHelper = new DialogHelper(this);
        // Unlike the settings screen, this passes the current name itself as the dialog's prompt
        // text.
        CenterDialog conectionDialog = dialogHelper.createEditDialog(new CenterDialog.onCenterItemClickListener() {

            @Override
            public void OnCenterItemClick(CenterDialog dialog, View view) {
                if (view.getId() == R.id.tv_delete_ok) {
                    EditText editText = dialog.getContentView().findViewById(R.id.wifi_conn_pwd);
                    String message = editText.getText().toString();
                    // The dialog closes only when updateName has saved the name; otherwise it
                    // stays open and updateName's toast is shown.
                    if (updateName(message)) {
                        dialog.cancel();
                    }
                } else if (view.getId() == R.id.tv_cancel) {
                    dialog.cancel();
                } else if (view.getId() == R.id.img_cancel) {
                    EditText editText = dialog.getContentView().findViewById(R.id.wifi_conn_pwd);
                    editText.setText(null);
                }
            }
        }, bluetoothName);
        EditText editText = conectionDialog.getContentView().findViewById(R.id.wifi_conn_pwd);
        editText.setText(bluetoothName);
        // Puts the caret after the prefilled name; with the alias "Car" it sits at index 3.
        editText.setSelection(bluetoothName.length());
        conectionDialog.show();
    }

    /**
     * Returns true only when the name was saved. An empty name, or one longer than 30 characters,
     * returns false after showing its own toast.
     */
    private boolean updateName(String name) {
        if (!TextUtils.isEmpty(name)) {
            if (name.length() > 30) {
                Toast.makeText(getApplicationContext(), getString(R.string.bt_name_toolength), Toast.LENGTH_SHORT).show();
                return false;
            }
            // The screen shows the new name before the database write.
            mDeviceName.setText(name);
            MatchBTEntity matchBTEntity = MacthDBHelper.getInstance(this).getMatchBTEntity(mBledevice.getAddress());
            // Rows are keyed by MAC address: a row is inserted on the first rename of a device and
            // updated on later renames.
            if (matchBTEntity == null) {
                matchBTEntity = new MatchBTEntity();
                matchBTEntity.setMac(mBledevice.getAddress());
                matchBTEntity.setName(name);
                MacthDBHelper.getInstance(this).insert(matchBTEntity);
            } else {
                matchBTEntity.setName(name);
                MacthDBHelper.getInstance(this).update(matchBTEntity);
            }
            return true;
        }

        Toast.makeText(getApplicationContext(), getString(R.string.bt_name_null), Toast.LENGTH_SHORT).show();
        return false;
    }
}
