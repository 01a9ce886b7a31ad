package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class DeviceChoiceDialog extends DialogFragment
{
    static UsbDevice usbDevice;
    static int usbIndex = -1;
    static BluetoothDevice bluetoothDevice;
    static int bluetoothIndex = -1;
    static DeviceSelectionListener listener;

    // The user button selects the user database.
    private void onUserClicked(final View clickedView)
    {
        if(listener != null)
        {
            listener.onDeviceSelected(usbDevice, bluetoothDevice, usbIndex, bluetoothIndex, 1);
        }

        // Close the dialog window.
        dismiss();
    }

    // The comp button selects the comp database.
    private void onCompClicked(final View clickedView)
    {
        if(listener != null)
        {
            listener.onDeviceSelected(usbDevice, bluetoothDevice, usbIndex, bluetoothIndex, 2);
        }

        // Close the dialog window.
        dismiss();
    }

    // The cancel button reports that no database was selected.
    private void onCancelClicked(final View clickedView)
    {
        if(listener != null)
        {
            listener.onDeviceSelected(usbDevice, bluetoothDevice, usbIndex, bluetoothIndex, 0);
        }

        // Close the dialog window.
        dismiss();
    }

    // Obtain a new instance, using the constructor with arguments defined by this class.
    static DeviceChoiceDialog newInstance(UsbDevice device, BluetoothDevice bluetooth, int usb, int index, DeviceSelectionListener selectionListener)
    {
        usbDevice = device;
        bluetoothDevice = bluetooth;
        usbIndex = usb;
        bluetoothIndex = index;
        listener = selectionListener;
        return new DeviceChoiceDialog();
    }

    // Create the fragment.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    // Create the view.
    @SuppressWarnings("Convert2Lambda")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set up the float dialog view from the resource view.
        View view = inflater.inflate(R.layout.leonardo_waypoint_type, container, false);

        // Set the title.
        getDialog().setTitle("Select database");

        // Обработчик кнопки выбора пользовательской базы данных.
        ((Button)view.findViewById(R.id.leonardo_waypoint_type_button_user)).setOnClickListener(this::onUserClicked);

        // Обработчик кнопки выбора базы данных comp.
        ((Button)view.findViewById(R.id.leonardo_waypoint_type_button_comp)).setOnClickListener(this::onCompClicked);

        // Обработчик кнопки отмены.
        ((Button)view.findViewById(R.id.leonardo_waypoint_type_button_cancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onCancelClicked(v);
            }
        });

        // Return the view.
        return view;
    }
}
