/*
 * Tracks USB printers whose vendor ID is accepted, obtains Android permission for them, opens a
 * connection on the printer-class interface, and exchanges bulk data for print jobs and status
 * queries. getInstance returns one shared instance. init must run with a Context before
 * tryGetUsbPermission or tryGetUsbList, since both reach the USB service through that context.
 * Permission results and attach or detach broadcasts arrive at the registered receiver. A granted
 * device goes through afterGetUsbPermission, which picks the interface, records endpoints, opens
 * the device, rebuilds the printer list and answers a callback stored by name. A static sendingJob
 * flag makes permission requests and status reads return early while a job is being sent.
 */
package com.dordaria.deli.printapp.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.dordaria.deli.printapp.model.PrinterModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UsbHelper {
    private static UsbHelper instance;
    private static final String TAG = "USBHelper";
    /**
     * Action string of the broadcast fired by the permission PendingIntent; init registers the
     * receiver for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    private UsbManager mUsbManager;
    /**
     * Chosen by getDeviceInterface. assignEndpoint reads its endpoints and openUsbDevice claims
     * it, so it must be set before either runs.
     */
    private UsbInterface usbInterface;
    private UsbEndpoint epControl;
    private UsbEndpoint epBulkIn;
    /**
     * Filled by assignEndpoint. sendFile and getStatus write through it, and sendFile reads its
     * max packet size before anything else.
     */
    private UsbEndpoint epBulkOut;
    private UsbEndpoint epIntEndpointIn;
    private UsbEndpoint epIntEndpointOut;


    /**
     * Device that setup last ran for. The detach handler sets it to null, and tryGetUsbPermission
     * runs setup for an already permitted device only while it is null.
     */
    private UsbDevice myUsbDevice;
    private UsbDeviceConnection myDeviceConnection;
    private Context context;
    /**
     * Static flag changed through setSendingJob. While it is true, tryGetUsbPermission, getStatus,
     * updatePrinterStatus and isConnectSavedDevice return early without touching the device.
     */
    private static boolean sendingJob = false;
    /**
     * Callbacks keyed by getName. A second action with the same name replaces the first.
     * invokeAction removes an entry once it has notified it.
     */
    private Map<String, IAction> actions = new HashMap<String, IAction>();
    /**
     * Name of the action waiting on a permission broadcast. Each tryGetUsbPermission call clears
     * it, and a permission request sets it.
     */
    private String actionName = null;
    /**
     * Devices the user refused, matched by serial number. tryGetUsbPermission skips them, and the
     * detach handler empties the list.
     */
    public List<UsbDevice> denyDevices = new ArrayList<>();
    /**
     * Holds at most one entry, because updatePrinterStatus clears the list before it adds a
     * printer.
     */
    private List<PrinterModel> printers = new ArrayList<>();

    public List<PrinterModel> getPrinters() {
        return printers;
    }

    /**
     * Linear search by id. Returns null when the list is null or no printer matches.
     */
    public PrinterModel getOnePrinter(String id) {
        if (printers == null) {
            return null;
        }
        for (PrinterModel printer : printers) {
            if (printer.getId().equals(id)) {
                return printer;
            }
        }
        return null;
    }

    /**
     * Stores the caller's list itself, so the later clear and add calls in updatePrinterStatus
     * change that same list.
     */
    public void setPrinters(List<PrinterModel> printers) {
        this.printers = printers;
    }

    /**
     * The stored context serves every later system-service lookup. A failure to register the
     * receiver is only logged, after which no broadcasts are handled.
     */
    public void init(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        try {
            context.registerReceiver(mUsbPermissionActionReceiver, filter);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    private UsbHelper() {
    }

    /**
     * Synchronized, so two threads calling at once cannot each create an instance.
     */
    public static synchronized UsbHelper getInstance() {
        if (instance == null) {
            instance = new UsbHelper();
        }
        return instance;
    }

    // Only the supported printer vendor IDs are accepted
    private boolean checkDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        Log.d(TAG, "checkUsbDevice:" + device.getVendorId());
        if (device.getVendorId() != 12302 && device.getVendorId() != 11141) {
            return false;
        }
        return true;
    }

    /**
     * Walks the attached devices and skips any without a device or product name, any with an
     * unaccepted vendor ID, and any whose serial is denied. For each remaining device it either
     * runs setup at once and refreshes status with the action, when permission is already held, or
     * asks the user and records the action's name for the receiver. If no device qualifies, or an
     * exception occurs, the action is notified with nulls after 500 ms.
     */
    public void tryGetUsbPermission(IAction action) {
        try {
            Log.d(TAG, "tryGetUsbPermission");
            if(sendingJob){
                Log.d(TAG, "sending file so can't getPermission");
                return;
            }
            // Clearing the name first means a later permission broadcast answers only this call's
            // action, or none.
            actionName = null;
            // A null action is allowed, as the attach handler uses. Nothing is stored or notified
            // for it.
            if (action != null)
                actions.put(action.getName(), action);
            mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
            if (mUsbManager == null)
                Log.w(TAG, "getUsbManager fail!!!!!!");
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            // The broadcast carries the device and the grant flag as extras, which the receiver
            // reads.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 10, intent, 0);
            boolean noDevice = true;
            String devStr = "";
            // The outer for loop runs its body once. The inner while walks a copy of the device
            // list, and the break after it leaves the outer loop.
            for (List<UsbDevice> devlist = new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values()); true; ) {
                Iterator<UsbDevice> deviceIterator = devlist.iterator();
                while (true) {
                    if (!deviceIterator.hasNext())
                        break;
                    UsbDevice device = deviceIterator.next();
                    if (device.getDeviceName() == null || device.getProductName() == null) {
                        continue;
                    }
                    devStr += device.getVendorId() + ":" + device.getProductId() + "-" + device.getManufacturerName() + "-" + device.getProductName();

                    if(!checkDevice(device)){
                        continue;
                    }
                    // Serials are compared only when both are non-null, so a device with no serial
                    // number is never treated as denied.
                    boolean haveDeny = false;
                    for(UsbDevice d : denyDevices){
                        if(d.getSerialNumber() != null && device.getSerialNumber() != null
                                && d.getSerialNumber().equals(device.getSerialNumber())){
                            haveDeny = true;
                            break;
                        }
                    }
                    if(haveDeny){
                        continue;
                    }
                    noDevice = false;
                    if (mUsbManager.hasPermission(device)) {
                        Log.d(TAG, "hasPermission");
                        // actionName is passed as it stands here. It is null unless an earlier
                        // device in this same loop asked for permission.
                        if(myUsbDevice == null)
                                afterGetUsbPermission(device, actionName);
                        // With a non-null action, updatePrinterStatus notifies it once the printer
                        // has been built, or at once when no device is open.
                        updatePrinterStatus(null,action);
                    } else {
                        Log.d(TAG, "Request permission");
                        mUsbManager.requestPermission(device, pendingIntent);
                        if (action != null)
                            actionName = action.getName();
                    }
                }
                break;
            }
            // noDevice stays true when every device was skipped, so the caller still gets one
            // answer after the delay.
            if (noDevice && action != null) {
                Thread.sleep(500);
                action.notify(null,null);
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            if(action != null){
                try{
                    Thread.sleep(500);
                    action.notify(null,null);
                }catch(Exception e1){
                    Log.w(TAG, e1.getMessage(), e1);
                }
            }

        }

    }

    /**
     * Returns every attached device with an accepted vendor ID, without checking the deny list. An
     * exception leaves whatever was collected, possibly an empty list.
     */
    public List<UsbDevice> tryGetUsbList() {
        List<UsbDevice> result = new ArrayList<>();
        try {
            Log.d(TAG, "tryGetUsbList");
            mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
            List<UsbDevice> devlist = new ArrayList<>(mUsbManager.getDeviceList().values());
            for (UsbDevice dev : devlist) {
                Log.d(TAG, dev.getVendorId() + ":" + dev.getProductId() + "-" + dev.getManufacturerName() + "-" + dev.getProductName());
                if (!checkDevice(dev)) {
                    continue;
                }
                result.add(dev);

            }
        }catch(Exception e){
            Log.w(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * While a job is sending this returns true without looking at the hardware. With no accepted
     * device it resets status in PrinterManager and returns false. Otherwise it is true when "DL"
     * plus a device serial matches a printer PrinterManager knows.
     */
    public boolean isConnectSavedDevice(){
        if(sendingJob){
            return true;
        }
        List<UsbDevice> devlist = tryGetUsbList();
        if(devlist == null || devlist.size() == 0){
            PrinterManager.getInstance().resetStatus(null);
            return false;
        }

        for(UsbDevice d : devlist){
            String id = "DL" + d.getSerialNumber();
            PrinterModel printer = PrinterManager.getInstance().findOne(id);
            if(printer != null){
                return true;
            }
        }
        return false;
    }

    /**
     * Unregistering throws when the receiver was never registered, and that exception is only
     * logged here.
     */
    public void dispose() {
        if (this.context != null) {
            try {
                context.unregisterReceiver(mUsbPermissionActionReceiver);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * One receiver handles three broadcasts: permission results, detach and attach. Any exception
     * inside is logged and swallowed.
     */
    private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // On a grant with a device, setup runs and the pending action later gets
                        // "SearchPrinter". Without a device, the action gets "grant" with null
                        // data.
                        if (intent.getBooleanExtra(
                                UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if(usbDevice != null)
                                afterGetUsbPermission(usbDevice, actionName);
                            else{
                                invokeAction(actionName,"grant", null);
                            }

                        } else {
                            // On a denial the toast appears only for a serial not already denied.
                            // That device joins the deny list, the pending action gets "deny", and
                            // printer status is reset.
                            boolean haveDeny = false;
                            if(denyDevices != null){
                                for(UsbDevice d : denyDevices){
                                    if(d.getSerialNumber() != null && usbDevice.getSerialNumber() != null
                                            && d.getSerialNumber().equals(usbDevice.getSerialNumber())){
                                        haveDeny = true;
                                        break;
                                    }
                                }
                            }
                            if(!haveDeny) {
                                Toast.makeText(context, "Permission denied for device", Toast.LENGTH_LONG).show();
                                if(usbDevice != null)
                                    denyDevices.add(usbDevice);
                            }
                            invokeAction(actionName,"deny", null);
                            PrinterManager.getInstance().resetStatus(null);
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(TAG, "DETACHED USB");
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // The serial read here builds the same "DL" id that updatePrinterStatus
                        // gives the printer.
                        String sno = usbDevice.getSerialNumber();
                        Log.d(TAG, usbDevice.getProductName() + " - " + sno);
                        PrinterModel printer = PrinterManager.getInstance().findOne("DL" + sno);
                        // The saved printer for the detached serial, if any, gets status 255. The
                        // cached printer list, the open device and the deny list are all reset.
                        if (printer != null)
                            printer.setStatus(255);
                        printers.clear();
                        myUsbDevice = null;
                        denyDevices.clear();
                    }
                }else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
                    // Permission is sought only when an accepted device matches a saved printer.
                    // The null action means no callback is stored or notified.
                    if(UsbHelper.getInstance().isConnectSavedDevice()){
                        UsbHelper.getInstance().tryGetUsbPermission(null);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
    };

    /**
     * Creates the USB manager if no earlier call did, then opens the device and claims
     * usbInterface. Errors, including a null connection from openDevice, end in the catch block
     * with only a log.
     */
    private void openUsbDevice(UsbDevice usbDevice) {
        UsbDeviceConnection connection = null;
        try {
            if (usbDevice == null) {
                Log.d(TAG, "usbDevice is null");
                return;
            }
            if (mUsbManager == null) {
                mUsbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
                if (mUsbManager == null) {
                    Log.w(TAG, "mUsbmanager is null ,getUsbManager fail!!!!!!");
                    return;
                }
            }

            connection = mUsbManager.openDevice(usbDevice);
            // Passing true lets Android detach any kernel driver from the interface. The
            // connection is kept, and the previous one closed, only when the claim succeeds;
            // otherwise it is closed and myDeviceConnection keeps its previous value.
            if (connection.claimInterface(usbInterface, true)) {
                if (myDeviceConnection != null)
                    myDeviceConnection.close();
                myDeviceConnection = connection;
                if (myDeviceConnection != null) {
                    Log.d(TAG, "OpenUsbDevice Succ1.");
                }

            } else {
                System.out.println("无法打开连接通道。");
                Log.w("DELI", "Cant open USB device:" + connection.getSerial());
                connection.close();
            }
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
        }
    }

    // Picks the printer-class interface (class 7, subclass 1, bidirectional protocol 2)
    private void getDeviceInterface() {
        if (myUsbDevice != null) {
            Log.i(TAG, "interfaceCounts : " + myUsbDevice.getInterfaceCount());
            // The loop stops with usbInterface on the first match. When no interface matches,
            // usbInterface is left at the last one examined, and the log below reports that
            // interface's id.
            for (int i = 0; i < myUsbDevice.getInterfaceCount(); i++) {
                usbInterface = myUsbDevice.getInterface(i);
                Log.i(TAG, "class,subclass,protocal:" + usbInterface.getName() + "->" + usbInterface.getInterfaceClass() + "," +
                        usbInterface.getInterfaceSubclass() + "," + usbInterface.getInterfaceProtocol());
                if ((usbInterface.getInterfaceClass() == 7)
                        && (usbInterface.getInterfaceSubclass() == 1)
                        && (usbInterface.getInterfaceProtocol() == 2)
                        ) {
                    return;
                }
            }
            Log.i(TAG, "Success get if:" + usbInterface.getId());
        }
    }

    /**
     * Sorts the chosen interface's endpoints into fields by transfer type and direction. A later
     * endpoint of the same kind overwrites an earlier one. A field whose kind the interface lacks
     * keeps its value from a previous device.
     */
    private void assignEndpoint() {
        int i = 0;
        if (usbInterface != null) {
            for (i = 0; i < usbInterface.getEndpointCount(); ++i) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                switch (ep.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                        epControl = ep;
                        Log.d(TAG, "find the ControlEndPoint:index:" + i + "," + epControl.getEndpointNumber());
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epBulkOut = ep;
                            Log.d(TAG, "Find the BulkEndpointOut,index:" + i + "," + epBulkOut.getEndpointNumber());
                        } else {
                            epBulkIn = ep;
                            Log.d(TAG, "Find the BulkEndpointIn:index:" + i + "," + epBulkIn.getEndpointNumber());
                        }
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epIntEndpointOut = ep;
                            System.out.println("find the InterruptEndpointOut:index:" + i + ","
                                    + epIntEndpointOut.getEndpointNumber());
                        }
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            epIntEndpointIn = ep;
                            System.out.println("find the InterruptEndpointIn:index:" + i + ","
                                    + epIntEndpointIn.getEndpointNumber());
                        }
                        break;
                }
            }
        }
    }

    /**
     * A len of -1 sends the whole array; any other value sends that many bytes from offset 0. Null
     * or empty data returns true without sending. printerId is not read. A timeout of 0 makes each
     * transfer wait without limit. The method returns false when one chunk fails 50 times or an
     * exception escapes the retry loop.
     */
    public boolean sendFile(String printerId, byte[] data, int len) {
        boolean result = false;
        int sent = 0;
        int remaining = 0;
        int total = 0;

        // This line is read before the try block, so a null endpoint throws out of sendFile
        // instead of returning false.
        int maxPacketSize = epBulkOut.getMaxPacketSize();

        try {

            if (data != null && data.length > 0) {
                if (len == -1)
                    remaining = data.length;
                else
                    remaining = len;
                total = remaining;
                Log.d(TAG, "send total:" + total);

                // Send in chunks of at most one packet, retrying each chunk up to 50 times
                while (remaining > 0) {
                    int sendSize = remaining;
                    if (remaining > maxPacketSize) {
                        sendSize = maxPacketSize;
                    }
                    boolean sendsuc = false;
                    int tryTime = 0;
                    while (!sendsuc && tryTime < 50) {
                        try {
                            // The offset total - remaining points at the first unsent byte. With len
                            // 1000 and a 512-byte max packet, the first call sends bytes 0-511 and
                            // the second sends 488 bytes from offset 512.
                            int transferred = myDeviceConnection.bulkTransfer(
                                    epBulkOut, data, total - remaining,
                                    sendSize, 0);
                            // A zero-byte transfer counts as success without advancing. The outer
                            // loop then sends the same chunk again, with a fresh retry count.
                            if (transferred >= 0) {
                                remaining -= transferred;
                                sent += transferred;
                                sendsuc = true;
                            } else {
                                Log.d(TAG, "send fail one:" + transferred);
                                tryTime++;
                            }
                        } catch (Exception e1) {
                            tryTime++;
                            Log.w(TAG, e1.getMessage());
                            // Only thrown exceptions wait 100 ms. A negative return value retries
                            // at once.
                            Thread.sleep(100);
                        }
                    }
                    if (!sendsuc) {
                        return false;
                    }
                }
            }
            result = true;
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        } finally {
            Log.d(TAG, "Sent:" + sent);
        }
        return result;
    }

    /**
     * Writes a fixed command and then reads up to 512 bytes, each with a 2000 ms timeout. Only the
     * bytes actually received are returned. An empty array comes back when a job is sending, no
     * connection is open, nothing is read, or an error occurs. The id argument is not used.
     */
    private byte[] getStatus(String id) {
        if(sendingJob){
            Log.d("DELI", "sending job,cant update status");
            return new byte[0];
        }
        try {
            Log.d(TAG, "GetStatus");

            if (this.myDeviceConnection == null) {
                Log.d(TAG, "mDeviceConnection is null");
                return new byte[0];
            }

            byte command[] = { (byte) 0xa5, (byte) 0x00, (byte) 0x0c, (byte) 0x50, (byte) 0xe0, (byte) 0x74, (byte) 0x08, (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
            byte result[] = new byte[512];
            // The write's result is only logged, so the read is tried even when the write failed.
            int rt = this.myDeviceConnection.bulkTransfer(
                    epBulkOut, command,
                    command.length, 2000);
            Log.d(TAG, "sent:" + rt);

            rt = this.myDeviceConnection.bulkTransfer(
                    epBulkIn, result,
                    result.length, 2000);
            Log.d(TAG, "rec:" + rt);
            if (rt > 0) {
                byte[] temp = new byte[rt];
                System.arraycopy(result, 0, temp, 0, rt);
                return temp;
            } else {
                return new byte[0];
            }
        } catch (Exception e) {
            Log.w("DL", e.getMessage(), e);
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Order matters here. The interface is chosen first, because assignEndpoint and openUsbDevice
     * both use usbInterface. The status read comes after opening, because it needs the connection.
     * The pending action then receives "SearchPrinter" with the printer list.
     */
    private void afterGetUsbPermission(UsbDevice device, String actionName){
        Log.d(TAG, "after get usb permission:" + device.getSerialNumber());
        myUsbDevice = device;
        getDeviceInterface();
        assignEndpoint();
        openUsbDevice(device);
        updatePrinterStatus(null,null);
        invokeAction(actionName,"SearchPrinter", printers);
    }

    /**
     * While a job is sending, returns the cached first printer without touching the device.
     * Otherwise it rebuilds the list from myUsbDevice. A device whose names are missing, or equal
     * "null" in any case, yields no printer and no notification. The "DL" plus serial id is what
     * isConnectSavedDevice and the detach handler look up.
     */
    public PrinterModel updatePrinterStatus(String id, IAction action){
        if(sendingJob){
            Log.d(TAG, "is sending job, return");
            if(printers != null && printers.size() > 0)
                return printers.get(0);
            else
                return null;
        }
        printers.clear();
        PrinterModel result = null;
        if(myUsbDevice != null) {
            if(myUsbDevice.getProductName() != null && myUsbDevice.getManufacturerName() != null
                    && !myUsbDevice.getManufacturerName().equalsIgnoreCase("null") && !myUsbDevice.getProductName().equalsIgnoreCase("null")){
                PrinterModel printerModel = new PrinterModel();
                printerModel.setModel(myUsbDevice.getProductName());
                printerModel.setName(myUsbDevice.getManufacturerName() + " " + myUsbDevice.getProductName());
                printerModel.setId("DL" + myUsbDevice.getSerialNumber());
                printerModel.setSID(myUsbDevice.getSerialNumber());
                byte[] back = getStatus(id);
                if (back != null && back.length > 0) {
                    Log.d(TAG, "print status data len:" + back.length);
                    String contstr = "";
                    for (int i = 0; i < back.length; i++) {
                        // The mask makes negative bytes print as unsigned. For example, -91
                        // becomes 165 and is written as "0xa5 ".
                        contstr += "0x" + Integer.toHexString(back[i] & 0xff) + " ";
                    }
                    Log.d(TAG, contstr);
                } else {
                    Log.w(TAG, "data is empty");
                }
                // calcStatus is called even when back is empty.
                DeviceStatusUtil.calcStatus(printerModel, back);
                Log.d(TAG, printerModel.toString());
                printers.add(printerModel);
                PrinterManager.getInstance().resetStatus(printerModel);
                PrinterManager.getInstance().updatePrinter(printerModel);
                if(action != null)
                    action.notify(null,null);
                result = printerModel;
            }else{
                Log.w(TAG, "DevProName is null");
            }
        }else{
            if(action != null)
                action.notify(null,null);
        }
        return result;
    }

    /**
     * The flag is set before the branch, so clearing it lets the updatePrinterStatus call below
     * query the device instead of returning the cached printer. Setting it marks the first printer
     * with status 16 and pushes that to PrinterManager.
     */
    public void setSendingJob(boolean val){
        Log.d(TAG, "SetSendingJob:" + val);
        sendingJob = val;
        if(printers != null && printers.size() > 0) {
            if(val) {
                PrinterModel printer = printers.get(0);
                printer.setStatus(16);
                PrinterManager.getInstance().updatePrinter(printer);
            }else{
                updatePrinterStatus(printers.get(0).getId(), null);
            }
        }
    }

    /**
     * A null or empty name does nothing. Otherwise the entry is removed whether or not it existed,
     * so each stored action is notified at most once.
     */
    private void invokeAction(String name, String event, Object data){
        if (name == null || name.length() == 0)
            return;
        IAction action = actions.get(name);
        if(action != null)
            action.notify(event,data);
        actions.remove(name);
    }

    public boolean getSendingJobStatus(){
        return sendingJob;
    }
}
