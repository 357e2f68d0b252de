/*
 * Shows a dialog that scans for Bluetooth devices, lists them, connects to the one the user taps,
 * and then swaps the list for a panel with the connected piano's name and octave count.
 * BluetoothDeviceFinder reports scan progress to mDeviceFinderLinstener, which fills beanArrayList
 * (one entry per MAC) and refreshes the list adapter. BluetoothPianoController reports connection
 * events to this dialog, which creates or drops mDevice and passes the outcome to the
 * ConnectorListener as an ErrorType ordinal. A non-null mDevice is what marks the dialog as
 * connected, and each light, pitch, mod, pause and resume call does nothing while it is null.
 * onCreate must run before any callback that touches views, because initView fills the panel
 * fields there.
 */
package com.jalritec.blepiano;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welranix.piano.BluetoothDeviceFinder;
import com.welranix.piano.BluetoothListenerInterface;
import com.welranix.piano.BluetoothPianoController;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BluetoothDeviceDialog extends Dialog implements BluetoothListenerInterface.BluetoothConnectListener, PianoDevice.PianoDeviceAttrListener {
    /**
     * Request code passed to startActivityForResult in onStart, so the result is delivered to the
     * host activity under this code rather than to the dialog.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 2;
    public static final int MESSAGE_TOAST = 3;
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Listeners receive only ordinal(), so reordering these constants changes the integers callers
     * see; for example, MidiPianoErrorConnectFail is 5 and MidiPianoErrorDisconnect is 6.
     */
    enum ErrorType {
        MidiPianoErrorUnknown,
        MidiPianoErrorNotSupported,
        MidiPianoErrorBLEState,
        MidiPianoErrorNotFound,
        MidiPianoErrorTimeOut,
        MidiPianoErrorConnectFail,
        MidiPianoErrorDisconnect,
        MidiPianoErrorDisconnectInitiative,
        MidiPianoErrorCancelConnect,
    }

    /**
     * errorType is always an ErrorType ordinal. The same listener is also handed to each
     * PianoDevice in onDeviceConnected.
     */
    public interface ConnectorListener {
        void onJConnected();

        void onJDisconnected(int errorType);
        void onJCommand(int i,int j,int k);
    }

    /**
     * Set in onDeviceConnected and cleared by disconnect(), a lost connection or a failed
     * connection; isConnected simply reports whether it is non-null.
     */
    private PianoDevice mDevice = null;
    private Activity mActivity;
    private ConnectorListener mListener;
    private BluetoothDeviceFinder mBluetoothFinder;

    private BluetoothPianoController mBtConnectManager;

    private View view_scan,view_info,view_empty,view_loading;

    private BaseAdapter mAdapter;
    
    /**
     * Stays null until the first device is found; getCount and onDeviceFindFinished treat null as
     * an empty list.
     */
    private ArrayList<Bean> beanArrayList;


    /**
     * The device reports its key count here, and the count is shown as whole octaves by integer
     * division, for example 61 keys gives 61/12 = 5. The spinner stays visible until this arrives.
     */
    @Override
    public void onKeyNum(int keyNum) {
        ((TextView)findViewById(R.id.device_info_num)).setText(String.format("琴键:%d个八度",keyNum/12));
        findViewById(R.id.device_info_loading_layout).setVisibility(View.GONE);
    }


    /**
     * With true, the method resets the key text, shows the spinner and switches to the info panel,
     * but if mDevice already knows a keyNum above 0, the octaves are shown at once and the spinner
     * is hidden. With false, it only swaps back to the scan list and leaves view_empty as it is.
     */
    private void showInfo(boolean enable) {
        if (enable){
            TextView tv_num = (TextView)findViewById(R.id.device_info_num);
            tv_num.setText("琴键:");
            findViewById(R.id.device_info_loading_layout).setVisibility(View.VISIBLE);
            view_info.setVisibility(View.VISIBLE);
            view_scan.setVisibility(View.GONE);
            view_empty.setVisibility(View.GONE);
            if (null != mDevice){
                String deviceName = mDevice.name;
                ((TextView)findViewById(R.id.device_info_name)).setText(deviceName);
                if (mDevice.keyNum > 0){
                    tv_num.setText(String.format("琴键:%d个八度",mDevice.keyNum/12));
                    findViewById(R.id.device_info_loading_layout).setVisibility(View.GONE);
                }
            }
        }
        else {
            view_info.setVisibility(View.GONE);
            view_scan.setVisibility(View.VISIBLE);
        }
    }

    public void setmListener(ConnectorListener mListener) {
        this.mListener = mListener;
    }

    /**
     * context supplies the dialog theme; activity is used for toasts, the finder and
     * startActivityForResult. listener may be null, and every use of it checks for that.
     */
    public BluetoothDeviceDialog(Context context, Activity activity, ConnectorListener listener) {
        super(context, R.style.LeAlertDialog);
        mActivity = activity;
        mListener = listener;
    }


    /**
     * Marks the device as not alive and makes the same onAllKeyAdded(false) call that
     * writeAllLightOn(false) makes.
     */
    public void pause() {
        if (mDevice != null) {
            mDevice.setAlive(false);
            mDevice.onAllKeyAdded(false);
        }
    }

    public void resume() {
        if (mDevice != null)
            mDevice.setAlive(true);
    }

    //水流灯的亮灯时间
    public float standardWaterflowLightOnTime() {
        // Falls back to 0.025f when no device is connected.
        return mDevice != null ? mDevice.waterFlowTime : 0.025f;
    }

    /**
     * Asks the device to read its key count and then returns the keyNum field as it stands after
     * that call. Returns -1 when there is no device.
     */
    public int getTotalKeyNum() {
        int keyNum;
        if (mDevice != null) {
            mDevice.readKeyNum();
            keyNum = mDevice.keyNum;
        } else {
            keyNum = -1;
        }
        return keyNum;
    }

    public void readPitchValue() {
        if (mDevice != null)
            mDevice.readPitchValue();
    }

    public void readModValue() {
        if (mDevice != null)
            mDevice.readModValue();
    }

    public void writeAllLightOn(boolean isOn) {
        if (mDevice != null)
            mDevice.onAllKeyAdded(isOn);
    }

    /**
     * Serializes per-key light writes on this dialog's monitor.
     */
    synchronized
    public void writeLightOn(int keyNum, boolean isOn) {
        if (mDevice != null){
            if (isOn)
                mDevice.onKeyAdded(keyNum);
            else
                mDevice.onKeyRemoved(keyNum);
        }
    }


    /**
     * Order matters: initView must run before doDiscovery, which shows title_new_devices.
     * initBtManagers may dismiss the dialog when Bluetooth is unavailable, and in that case
     * mBtConnectManager stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bluetoothdevice);


        initBtManagers();

        initView();

        doDiscovery();
    }

    private Animation loadingIconAnim, loadingIconScanAnim;
    @Override
    public void onStart() {
        super.onStart();
        // Only asks the host activity to prompt the user; this dialog never sees the result, and
        // any discovery already skipped by doDiscovery is not retried here.
        if (!mBluetoothFinder.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

        // Each icon gets its own Animation instance, so the icons animate independently.
        loadingIconAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
        loadingIconScanAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
        //加载动画
        findViewById(R.id.loading_icon).startAnimation(loadingIconAnim);
        findViewById(R.id.loading_icon_scan).startAnimation(loadingIconScanAnim);
        findViewById(R.id.device_info_loading).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading));
    }

    /**
     * Dialog has no lifecycle method with this name, so this runs only when called, as
     * PianoConnector.disconnecte does. Both listeners are detached first so that no further finder
     * or controller events reach this dialog.
     */
    public void onDestroy() {

        // Release the connection and stop discovery
        if (mBtConnectManager != null) {
            mBtConnectManager.setConnectListener(null);
            mBtConnectManager.connect();
        }
        if (mBluetoothFinder != null) {
            mBluetoothFinder.setListener(null);
            mBluetoothFinder.stopDiscovery();
        }
    }

    /**
     * Initialize the bluetooth managers(scanner/connector)
     */
    private void initBtManagers() {
        mBluetoothFinder = BluetoothDeviceFinder.getInstance(mActivity);
        // When Bluetooth is unavailable, no listeners are attached, so scan and connection events
        // never arrive, and the listener gets ordinal 1 (MidiPianoErrorNotSupported).
        if (!mBluetoothFinder.isAvailable()) {
            Toast.makeText(mActivity, "蓝牙不可用", Toast.LENGTH_LONG).show();
            dismiss();
            mDevice = null;
            if (mListener != null)
                mListener.onJDisconnected(ErrorType.MidiPianoErrorNotSupported.ordinal());
        } else {
            mBluetoothFinder.setListener(mDeviceFinderLinstener);
            mBtConnectManager = BluetoothPianoController.getInstance(getContext());
            mBtConnectManager.setConnectListener(this);
        }
    }

    /**
     * Scan start shows the loading view, each result adds a row, and the end of the scan
     * re-enables both scan buttons and picks between the list and the empty view.
     */
    private BluetoothListenerInterface.DeviceFinderListener mDeviceFinderLinstener = new BluetoothListenerInterface.DeviceFinderListener() {

        @Override
        public void onDeviceFindStarted() {
            view_empty.setVisibility(View.GONE);
            view_scan.setVisibility(View.GONE);
            view_loading.setVisibility(View.VISIBLE);
            findViewById(R.id.loading_icon_scan_layout).setVisibility(View.VISIBLE);
        }

        @Override
        public void onNewDeviceFound(String name, String address) {
            Log.i("Bluetooth","onNewDeviceFound");
            if (beanArrayList == null)
                beanArrayList = new ArrayList<>();
            view_loading.setVisibility(View.GONE);
            view_scan.setVisibility(View.VISIBLE);
            Bean bean = new Bean(name,address);
            // Matching is by MAC and ignores case, so "AA:BB" and "aa:bb" produce one row and the
            // name seen first is kept.
            boolean alreadyListed = false;
            for (int i = 0; i < beanArrayList.size(); i++) {
                Bean listed = beanArrayList.get(i);
                if (bean.mac.equalsIgnoreCase(listed.mac))
               {
                   alreadyListed = true;
               }

            }
            if (!alreadyListed)
                beanArrayList.add(new Bean(name,address));
            mAdapter.notifyDataSetChanged();
            // The header count is taken after duplicates are dropped.
            setStatus_left("搜索到"+beanArrayList.size()+"个设备");
        }

        @Override
        public void onDeviceFindFinished() {
            // The normal scan button was hidden and disabled when clicked, or in initView, and
            // becomes usable again only here.
            Button b = (Button) findViewById(R.id.button_scan);
            b.setVisibility(View.VISIBLE);
            b.setEnabled(true);
            findViewById(R.id.button_scan_empty).setEnabled(true);
            findViewById(R.id.button_scan_empty).setVisibility(View.VISIBLE);
            setStatus("扫描结束");
            findViewById(R.id.loading_icon_scan_layout).setVisibility(View.GONE);
            if (beanArrayList == null || beanArrayList.size() == 0) {
                view_empty.setVisibility(View.VISIBLE);
            }else {
                view_scan.setVisibility(View.VISIBLE);
            }

            view_loading.setVisibility(View.GONE);
        }
    };


    private void initView() {
        //扫描新设备
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.button_scan) {
                    v.setEnabled(false);
                    v.setVisibility(View.GONE);
                }
                if (beanArrayList != null) {
                    beanArrayList.clear();
                    mAdapter.notifyDataSetChanged();
                }
                doDiscovery();
            }
        };

        Button button_normal = (Button) findViewById(R.id.button_scan);
        button_normal.setOnClickListener(onClickListener);
        // Stays hidden until the first scan finishes.
        button_normal.setEnabled(false);
        button_normal.setVisibility(View.GONE);

        Button button_empty = (Button) findViewById(R.id.button_scan_empty);
        button_empty.setOnClickListener(onClickListener);

        //已连接设备面板上的断开连接
        findViewById(R.id.btn_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
                PianoMacKeeper.clear(getContext());
            }
        });
        //关闭对话框
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        view_info = findViewById(R.id.device_info);
        view_scan = findViewById(R.id.device_scan);
        view_empty = findViewById(R.id.empty_layout);
        view_loading = findViewById(R.id.loading_layout);
        findViewById(R.id.loading_icon_scan_layout).setVisibility(View.VISIBLE);
        view_loading.setVisibility(View.GONE);
        view_info.setVisibility(View.GONE);
        view_scan.setVisibility(View.GONE);

        mAdapter = new DeviceAdapter();
        ListView dv = (ListView) findViewById(R.id.new_devices);
        dv.setAdapter(mAdapter);
        //搜索到的设备列表点击item,连接设备
        dv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {

                // position indexes beanArrayList directly; this holds because DeviceAdapter counts
                // and binds from the same list.
                Bean bean = beanArrayList.get(position);

                // Cancel discovery because it's costly and we're about to connect
                mBluetoothFinder.stopDiscovery();

                mBtConnectManager.send(bean.mac);

                v.findViewById(R.id.loading_icon_connect_layout).setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
                v.findViewById(R.id.loading_icon_connect).startAnimation(anim);

                ((TextView) findViewById(R.id.device_info_name)).setText(bean.name);
                PianoMacKeeper.savePianoMac(getContext(),bean.mac);
                PianoMacKeeper.savePianoName(getContext(),bean.name);
            }
        });
    }

    //通过MAC地址连接，结果通过回调通知
    public void connectMac(String address, String name) {
        if (mBluetoothFinder != null)
            mBluetoothFinder.stopDiscovery();
        mBtConnectManager.send(address);
        if (!TextUtils.isEmpty(name))
            ((TextView) findViewById(R.id.device_info_name)).setText(name);
    }

    /**
     * mDevice is cleared at once instead of waiting for onDeviceConnectLost; with no controller,
     * nothing happens.
     */
    public void disconnect() {
        if (mBtConnectManager != null){
            mBtConnectManager.connect();
            mDevice = null;
        }
    }

    /**
     * Does nothing when Bluetooth is disabled, so neither the header nor the scan buttons change.
     */
    private void doDiscovery() {
        if (mBluetoothFinder.isEnabled()) {
            findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
            mBluetoothFinder.startDiscovery();
        }
    }


    /**
     * Shows a short toast despite the name.
     */
    private final void setStatus(CharSequence message) {

        Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Writes to the list header (title_new_devices), for example "搜索到3个设备" after three distinct
     * MACs.
     */
    private final void setStatus_left(CharSequence message){
        ((TextView)findViewById(R.id.title_new_devices)).setText(message);
    }

    /**
     * One scanned device; mac is the key used for deduplication and for connecting.
     */
    class Bean{
        String name;
        String mac;
        private CardView cardView;

        public Bean(String name,String mac){
            this.name = name;
            this.mac = mac;
        }
    }

    public boolean isConnected(){
        return (mDevice == null) ? false : true;
    }

    @Override
    public void onDeviceConnecting(String name, String address) {
        setStatus("正在连接" + name);
        ((TextView) findViewById(R.id.device_info_name)).setText(name);
    }

    @Override
    public void onDeviceConnected(String name, String address) {
        mDevice = new PianoDevice(getContext(),name, address);
        mDevice.setAttrListener(this);
        mDevice.setListener(mListener);
        if (mListener != null)
            mListener.onJConnected();
        mDevice.readKeyNum();
        setStatus("已连接到" + name);
        mAdapter.notifyDataSetChanged();
        showInfo(true);
    }

    //断开连接
    @Override
    public void onDeviceConnectLost(String name, String address) {
        setStatus("断开连接" + name);
        showInfo(false);
        mDevice = null;
        if (mListener != null)
            mListener.onJDisconnected(ErrorType.MidiPianoErrorDisconnect.ordinal());
    }

    // 连接失败
    @Override
    public void onDeviceConnectFailed(String name, String address) {
        setStatus("连接失败" + name);
        mAdapter.notifyDataSetChanged();
        showInfo(false);
        mDevice = null;
        if (mListener != null)
            mListener.onJDisconnected(ErrorType.MidiPianoErrorConnectFail.ordinal());
    }

    // 搜索到的设备列表适配器
    private class DeviceAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return beanArrayList == null ? 0 : beanArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled row is reused only if it carries a holder tag; otherwise a new row is
            // inflated and tagged.
            if (convertView == null ||convertView.getTag() == null){
                convertView = View.inflate(getContext(),R.layout.device_name,null);
                viewHolder = new ViewHolder();
                viewHolder.mac = (TextView) convertView.findViewById(R.id.mac);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Bean bean = beanArrayList.get(position);
            viewHolder.mac.setText(bean.mac);
            viewHolder.name.setText(bean.name);

            // Reset on every bind because a recycled row can still show the spinner from an
            // earlier tap.
            convertView.findViewById(R.id.loading_icon_connect_layout).setVisibility(View.GONE);
            return convertView;
        }
    }

    private  static class ViewHolder{
        TextView name;
        TextView mac;
    }

}
