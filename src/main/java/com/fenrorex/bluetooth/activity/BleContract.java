/*
 * Contract for the settings screen: IBleView is what a presenter may ask of the screen (loading,
 * messages, navigation, the found and paired lists and their headers), and IBleModle is only a
 * release hook.
 */
package com.fenrorex.bluetooth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

public interface BleContract {

    interface IBleView {
        void showLoading();

        void hideLoading();

        void showMessage(String message);

        void launchActivity(Intent intent);

        void killMyself();

        void setDetectionToggle(boolean check);

        Activity getActivity();

        Context getContext();

        RecyclerView getRecyclerView();

        RecyclerView getBindRecycleView();

        void showBindDevice();

        void hideBindDevie();
    }

    interface IBleModle {
        void onDestroy();
    }
}
