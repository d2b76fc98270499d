/*
 * Binds BleDataBean rows into a RecyclerView and routes taps by row kind: paired rows go to
 * onMatchesDevice, and found rows go to onConnect with the row's current position. The list is
 * held by reference, so its owner changes it and then notifies the adapter. Paired names are read
 * from MacthDBHelper each time a row is bound.
 */
package com.fenrorex.bluetooth.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrorex.bluetooth.R;
import com.fenrorex.bluetooth.db.MacthDBHelper;
import com.fenrorex.bluetooth.entity.BleDataBean;
import com.fenrorex.bluetooth.entity.MatchBTEntity;

import java.util.List;

/**
 * Rows of flag 1 are paired devices, shown by their stored alias when there is one; rows of flag 2
 * are found devices, shown with the pairing state that BlePersenter stores on them.
 */
public class BleAdapter extends RecyclerView.Adapter<BleAdapter.ViewHolder> {
    private final Context mContext;
    private final List<BleDataBean> mDatas;
    /**
     * Must be set before rows can be tapped, because both click paths call it directly.
     */
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onConnect(BluetoothDevice bleDevice, int position);

        void onMatchesDevice(BluetoothDevice bleDevice);
    }

    public BleAdapter(Context context, List<BleDataBean> datas) {
        mContext = context;
        mDatas = datas;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_ble, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final BleDataBean data = mDatas.get(position);
        final BluetoothDevice device = data.getBleDevice();
        if (data.getFlag() == 1) {
            // With no row for the address, or a row whose name is null or empty, the device's own
            // name is shown; a row named Car for a device named Headset shows Car.
            MatchBTEntity alias = MacthDBHelper.getInstance(mContext).getMatchBTEntity(device.getAddress());
            holder.tvName.setText(alias != null && !TextUtils.isEmpty(alias.getName()) ? alias.getName() : device.getName());
            // Holders are recycled across both kinds of row, so a paired row clears any state text
            // left by a found row that used this holder.
            holder.tvState.setText(null);
        } else {
            holder.tvName.setText(device.getName());
            holder.tvState.setText(stateText(data.getState()));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.getFlag() == 1) {
                    mListener.onMatchesDevice(device);
                } else {
                    // getAdapterPosition is read at tap time instead of the bound position, so the
                    // index stays right after rows above were inserted or removed without
                    // rebinding this one.
                    mListener.onConnect(device, holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Turns the state that BlePersenter stored on the bean into a label; any value outside the
     * three cases gives null, which leaves the state text empty.
     */
    private String stateText(int state) {
        switch (state) {
            case 10:
                return mContext.getString(R.string.bt_state_bonding);
            case 11:
                return mContext.getString(R.string.bt_state_bonded);
            case 12:
                return mContext.getString(R.string.bt_state_none);
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Caches the two text views so each bind skips findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvState;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvState = itemView.findViewById(R.id.tv_state);
        }
    }
}
