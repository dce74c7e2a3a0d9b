package com.dordaria.deli.printapp.util;

/**
 * A callback that UsbHelper, UpdateUtil and the screens notify by name.
 */
public interface IAction {
    void notify(String action, Object data);

    String getName();
}
