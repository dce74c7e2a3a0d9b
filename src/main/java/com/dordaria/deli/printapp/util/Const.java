package com.dordaria.deli.printapp.util;

public class Const {
    public static boolean debug = false;
    public static boolean fromPrintingActivity = false;

    public static final String JOB_NAME_PDF = "DeliPDF";
    public static final String JOB_NAME_TXT = "DeliTXT";
    public static final String JOB_NAME_IMG = "DeliIMG";

    /**
     * The update server's version check. A setting, not a constant: it points at the update
     * server on this machine.
     */
    public static String CHECK_VERSION_URL = "http://localhost:8765/app/version";

    public static final String WEBSITE_URL = "https://www.example.com/printapp";
}
